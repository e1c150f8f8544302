/*
 * Read-only holder of a member's wallet: greeting texts, an optional link, the email verification
 * state and the ticket list, with every getter returning its field as stored.
 */
package model;

import com.google.gson.JsonObject;

import java.util.List;

public class WalletInfo {
    private String name;
    private String welcome;
    private String notice;
    /**
     * Governs the link as a whole; linkText and linkUrl are separate fields and nothing here
     * clears them when this is false.
     */
    private boolean linkVisible;
    private String linkText;
    private String linkUrl;
    /** Ticket counts; present when the member has a ticket wallet. */
    private JsonObject ticketInfo;
    private EmailVerify emailVerify;
    private List<Ticket> tickets;

    public String getName() {
        return name;
    }

    public String getWelcome() {
        return welcome;
    }

    public String getNotice() {
        return notice;
    }

    public boolean isLinkVisible() {
        return linkVisible;
    }

    public String getLinkText() {
        return linkText;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    /**
     * Stays a raw Gson JsonObject with no fixed fields, so callers read the counts by key and must
     * handle null when there is no wallet.
     */
    public JsonObject getTicketInfo() {
        return ticketInfo;
    }

    public EmailVerify getEmailVerify() {
        return emailVerify;
    }

    public List<Ticket> getTickets() {
        return tickets;
    }

    /**
     * Verification state of the member's email; nothing here ties verified to email or accountId
     * being non-null.
     */
    public static class EmailVerify {
        private boolean verified;
        private String accountId;
        private String email;

        public boolean isVerified() {
            return verified;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getEmail() {
            return email;
        }
    }

    public static class Ticket {
        private String maskId;
        private String title;
        private String name;
        /** "yyyy-MM-dd". */
        private String startDate;
        private String endDate;
        private String code;
        private int points;
        /** 0 usable, 1 in use, 2 used, -2 pending void. */
        private int status;
        private boolean ended;
        private int useState;
        private int count;
        /**
         * Boxed, so it can be null when absent; unboxing it in a boolean test would then throw a
         * NullPointerException.
         */
        private Boolean refunding;
        /** Days until endDate. */
        private int remaining;

        public String getMaskId() {
            return maskId;
        }

        public String getTitle() {
            return title;
        }

        public String getName() {
            return name;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public String getCode() {
            return code;
        }

        public int getPoints() {
            return points;
        }

        /**
         * Values other than 0, 1, 2 and -2 are not excluded here, so callers need a default case.
         */
        public int getStatus() {
            return status;
        }

        public boolean isEnded() {
            return ended;
        }

        public int getUseState() {
            return useState;
        }

        public int getCount() {
            return count;
        }

        public Boolean getRefunding() {
            return refunding;
        }

        /**
         * Stored, not computed from endDate here, so it does not change as days pass.
         */
        public int getRemaining() {
            return remaining;
        }
    }
}
