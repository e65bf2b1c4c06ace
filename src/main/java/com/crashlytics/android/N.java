/*
 * Holds a v, a date, a thread and a throwable so they can run later as one Callable task whose
 * call forwards all four together.
 */
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.Callable;

final class N implements Callable {
    private v d;
    private Date a;
    private Thread b;
    private Throwable c;

    N(v crashController, Date date, Thread thread, Throwable throwable) {
        this.d = crashController;
        this.a = date;
        this.b = thread;
        this.c = throwable;
    }

    @Override
    public final Object call() throws Exception {
        // The result is always null; the only work is forwarding the four captured values in
        // constructor order.
        v.access$5200(this.d, this.a, this.b, this.c);
        return null;
    }
}
