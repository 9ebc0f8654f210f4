package com.torterex.appagrapha;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test opens the program afresh through AppHost. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    AppHost host;
    long now;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        now = System.currentTimeMillis();
    }
}
