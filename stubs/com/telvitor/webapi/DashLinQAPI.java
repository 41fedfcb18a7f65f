// Stand-in for the client of the vendor's account and purchase server (DashLinQ web API), which cannot
// be reached from here: every call fails as with no network, so no purchase and no activation date
// are ever found.
package com.telvitor.webapi;

import java.io.IOException;
import java.util.Date;

public class DashLinQAPI {

    public CheckResult check(String account) throws IOException {
        throw new IOException("DashLinQ API not reachable");
    }

    public CheckResult getWithCache(String account) throws IOException {
        throw new IOException("DashLinQ API not reachable");
    }

    public CheckResult register(String account, String referrer) throws IOException {
        throw new IOException("DashLinQ API not reachable");
    }

    public CheckResult purchase(String account, String referrer) throws IOException {
        throw new IOException("DashLinQ API not reachable");
    }

    public static class CheckResult {
        private boolean success;
        private Date dateActivation;
        private Date datePurchase;
        private Date dateRefund;

        public boolean isSuccess() {
            return success;
        }

        public Date getDateActivation() {
            return dateActivation;
        }

        public Date getDatePurchase() {
            return datePurchase;
        }

        public Date getDateRefund() {
            return dateRefund;
        }
    }
}
