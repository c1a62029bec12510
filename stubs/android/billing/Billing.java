// Stand-in for the store's in-app billing, which is not served here: a purchase always answers
// unpaid unless a test called setPaidForTest(true).

package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Billing {
    private static boolean sPaid = false;

    public interface PurchaseListener {
        void onPurchaseFinished(boolean paid);
    }

    private Billing() {}

    /**
     * Answers on the main looper, with the stored flag.
     */
    public static void purchase(Activity activity, String productId, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(sPaid);
            }
        });
    }

    public static void setPaidForTest(boolean paid) {
        sPaid = paid;
    }
}
