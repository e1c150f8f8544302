/*
 * Immutable request body carrying an email-verification hash and an account id, both fixed by the
 * constructor.
 */
package request;

public class EmailVerifyRequest {
    /** HashUtil.hash(brandId + "_" + accountId + "_" + email). */
    private final String hash;
    private final String accountId;

    public EmailVerifyRequest(String hash, String accountId) {
        this.hash = hash;
        this.accountId = accountId;
    }
}
