package com.android.vending.billing;

/** Test-only: marks the premium product as paid or unpaid in the billing stand-in. */
public final class TestBilling {
    private TestBilling() {
    }

    public static void setPaid(boolean paid) {
        synchronized (StoreBilling.class) {
            if (paid) {
                StoreBilling.owned.add("premium");
            } else {
                StoreBilling.owned.clear();
            }
        }
    }
}
