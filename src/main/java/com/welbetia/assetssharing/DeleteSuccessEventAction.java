package com.welbetia.assetssharing;

import com.welbetia.model.ChannelConstants;

final class DeleteSuccessEventAction implements b.b.d.a_2 {
    final DeleteSuccessMapper mapper;

    @Override
    public final void a() {
        // Tells the data store that the avatar was deleted, reaching it through the owning flow's
        // service.
        this.mapper.flow.service.bbmds.send(new ChannelConstants.ChannelKind.AvatarDeleted());
    }
    
    DeleteSuccessEventAction(DeleteSuccessMapper mapper) {
        this.mapper = mapper;
    }
}
