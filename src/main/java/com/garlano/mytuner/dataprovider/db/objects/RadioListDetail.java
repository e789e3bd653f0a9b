/*
 * Wraps a GDAORadioListDetail row that links one radio to one radio list with a rank, reading and
 * writing each field straight through to that row.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetail;

public class RadioListDetail {
    private final GDAORadioListDetail mDbRadioListDetail;

    private RadioListDetail(GDAORadioListDetail dbRadioListDetail) { this.mDbRadioListDetail = dbRadioListDetail; }

    // Properties
    public long getRank() { return mDbRadioListDetail.getRank(); }
    /**
     * Rank is the value Radio.getAllForRadioList copies into each listed radio's ord.
     */
    public void setRank(long rank) { this.mDbRadioListDetail.setRank(rank); }

    public long getRadio() { return mDbRadioListDetail.getRadio(); }
    public void setRadio(long radio) { this.mDbRadioListDetail.setRadio(radio); }

    public long getRadioList() { return mDbRadioListDetail.getRadio_list(); }
    public void setRadioList(long radioList) { this.mDbRadioListDetail.setRadio_list(radioList); }

}
