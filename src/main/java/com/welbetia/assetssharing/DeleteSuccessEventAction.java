/*
 * Sends an AvatarDeleted event to the data store of the service, reached through the mapper and
 * its delete flow.
 */
package com.welbetia.assetssharing;

import com.welbetia.model.ChannelConstants;

final class DeleteSuccessEventAction implements io.reactivex.functions.Action {
    final DeleteSuccessMapper mapper;

    @Override
    public final void run() {
        this.mapper.flow.service.bbmds.send(new ChannelConstants.ChannelKind.AvatarDeleted());
    }
    
    DeleteSuccessEventAction(DeleteSuccessMapper mapper) {
        this.mapper = mapper;
    }
}
