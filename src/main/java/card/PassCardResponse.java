/*
 * Holds a pass-card reply as read-only nested objects: the member's account flags, one Theme for
 * drawing the cards and the list of Card entries. None of the classes has setters or constructors
 * with arguments, so the fields are filled directly, as a reflection-based JSON reader does, and
 * are only read afterwards through getters. Fields left unset keep Java defaults: null for
 * objects, strings and the boxed suspendState, 0 for numbers and false for booleans.
 */
package card;

import java.util.List;

/** The member's pass cards with the brand's card theme. */
public class PassCardResponse {
    /**
     * Null when no account block was filled in, so getAccountState can return null.
     */
    private AccountState accountState;
    private Theme theme;
    /**
     * May be null as well as empty; nothing here turns a missing list into an empty one.
     */
    private List<Card> cards;

    public AccountState getAccountState() {
        return accountState;
    }

    public Theme getTheme() {
        return theme;
    }

    public List<Card> getCards() {
        return cards;
    }

    /**
     * Two flags for the whole account, both false unless set.
     */
    public static class AccountState {
        private boolean rememberPwd;
        private boolean suspend;

        public boolean isRememberPwd() {
            return rememberPwd;
        }

        public boolean isSuspend() {
            return suspend;
        }
    }

    public static class Theme {
        /** A CardBannerAdapter.CardItem.CardStyle name, or empty. */
        private String style;
        /**
         * Holds only a url; it stays null when no image is given.
         */
        private Image image;
        /** Colours "#RRGGBB". */
        private String titleColor;
        private String textColor;
        private String labelColor;
        private String borderColor;
        private String buttonColor;
        private String backgroundColor;

        public String getStyle() {
            return style;
        }

        public Image getImage() {
            return image;
        }

        public String getTitleColor() {
            return titleColor;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getLabelColor() {
            return labelColor;
        }

        public String getBorderColor() {
            return borderColor;
        }

        public String getButtonColor() {
            return buttonColor;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }
    }

    public static class Image {
        private String url;

        public String getUrl() {
            return url;
        }
    }

    /**
     * One pass card, with the fields that any card type may need side by side. This class ties
     * none of them to cardType, so a reader picks the ids and amounts that fit the type.
     */
    public static class Card {
        /** "time", "count" or "unlimited". */
        private String cardType;
        private String name;
        private String description;
        private String price;
        /** Names of the stores the card is valid in. */
        private List<String> stores;
        /** Dates "yyyy-MM-dd". */
        private String startDate;
        private String endDate;
        private String subscribeStatus;
        /** 1 suspended by the member, 2 suspended by the store, 5 payment hold. */
        private Integer suspendState;
        private String paymentStatus;
        private String countCardId;
        private String timeCardId;
        private String unlimitedId;
        private String expireTime;
        /**
         * A plain int, so a missing count reads as 0 rather than as unknown.
         */
        private int usedCount;
        /** "IMMEDIATELY", "ATTEND", "BOOKING", "CUSTOM" or "ADMIN_CUSTOM". */
        private String expireRule;
        private String expireDate;
        /** Hours left on a time card, uses left on a count card. */
        private double remaining;
        /** Hours on a time card that are not active yet. */
        private double inactiveAmt;
        /**
         * ruleCount and the four limit fields are plain numbers and strings with no check that
         * they agree with each other or with cardType.
         */
        private int ruleCount;
        private String limitType;
        private int limitCount;
        private String limitPeriod;
        private int limitDays;
        private boolean autoRenew;
        private String courseId;

        public String getCardType() {
            return cardType;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getPrice() {
            return price;
        }

        public List<String> getStores() {
            return stores;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public String getSubscribeStatus() {
            return subscribeStatus;
        }

        /**
         * Boxed, so an absent suspend state stays null; unboxing it into an int without a null
         * check throws NullPointerException.
         */
        public Integer getSuspendState() {
            return suspendState;
        }

        public String getPaymentStatus() {
            return paymentStatus;
        }

        public String getCountCardId() {
            return countCardId;
        }

        public String getTimeCardId() {
            return timeCardId;
        }

        public String getUnlimitedId() {
            return unlimitedId;
        }

        public String getExpireTime() {
            return expireTime;
        }

        public int getUsedCount() {
            return usedCount;
        }

        public String getExpireRule() {
            return expireRule;
        }

        public String getExpireDate() {
            return expireDate;
        }

        /**
         * A double, so a time card can hold part hours, such as 1.5 for one and a half hours.
         */
        public double getRemaining() {
            return remaining;
        }

        public double getInactiveAmt() {
            return inactiveAmt;
        }

        public int getRuleCount() {
            return ruleCount;
        }

        public String getLimitType() {
            return limitType;
        }

        public int getLimitCount() {
            return limitCount;
        }

        public String getLimitPeriod() {
            return limitPeriod;
        }

        public int getLimitDays() {
            return limitDays;
        }

        public boolean getAutoRenew() {
            return autoRenew;
        }

        public String getCourseId() {
            return courseId;
        }
    }
}
