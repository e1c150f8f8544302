/*
 * Holds one element of the list returned by MyWalletInvalid. Each group pairs a heading,
 * groupName, with the voided tickets listed under it. Both levels are filled by deserialization
 * and have getters only.
 */
package com.huafu.doraemon.data.response.my;

import java.util.List;

/** One group of voided tickets. */
public class MyWalletInvalidResponse {
    private String groupName;
    private List<DataListBean> dataList;

    public String getGroupName() {
        return groupName;
    }

    public List<DataListBean> getDataList() {
        return dataList;
    }

    /**
     * One voided ticket, with its display texts, a tag, a ticket URL and free-form extra lines.
     */
    public static class DataListBean {
        private String title;
        private String subtitle;
        private String tag;
        private String ecTicketUrl;
        /**
         * Extra text rows, kept in the order they arrived.
         */
        private List<String> lines;

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getTag() {
            return tag;
        }

        public String getEcTicketUrl() {
            return ecTicketUrl;
        }

        public List<String> getLines() {
            return lines;
        }
    }
}
