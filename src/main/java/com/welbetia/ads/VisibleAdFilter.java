/*
 * Filters a source query result down to the ads whose hidden flag is false, casting each input to
 * SponsoredAd.
 */
package com.welbetia.ads;

import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.conversation.format.AdFilter;

public final  class VisibleAdFilter extends AdFilter {
    final AdsModel adsModel;

    public VisibleAdFilter(AdsModel adsModel, Result sourceQueryResult) {
        super(sourceQueryResult);
        this.adsModel = adsModel;
    }

    @Override protected boolean accept(final Object input) throws TaskException {
        return !((SponsoredAd) input).hidden;
    }
}
