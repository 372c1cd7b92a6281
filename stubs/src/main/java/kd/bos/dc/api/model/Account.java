// Stand-in for the platform's cloud account.
package kd.bos.dc.api.model;

public class Account {
    private String accountId;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
