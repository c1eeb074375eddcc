/*
 * Holds one care point as three strings (name, score, product URL) set through setters, and
 * flattens them into a list of strings in that fixed order for saving.
 */
package jp.co.evvilor.hadacamera.api;

import java.util.ArrayList;

import jp.co.evvilor.hadacamera.CLog;

public class CarePoint {
    private String carePointName;
    private String carePointScore;
    private String productUrl;

    public String getCarePointName() {
        return carePointName;
    }

    public void setCarePointName(String carePointName) {
        this.carePointName = carePointName;
    }

    public String getCarePointScore() {
        return carePointScore;
    }

    public void setCarePointSCore(String carePointScore) {
        this.carePointScore = carePointScore;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    /**
     * @return API判定結果クラス（ケアポイント）内の変数を配列で返却する。
     */
    public ArrayList<String> concatenateValuesForEvacuation() {
        CLog.d("");

        // The list always gets exactly three entries in name, score, URL order; any field never
        // set goes in as null, since these fields have no initial value.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(getCarePointName());
        arrayList.add(getCarePointScore());
        arrayList.add(getProductUrl());

        return arrayList;
    }
}
