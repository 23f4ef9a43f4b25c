/*
 * Keeps one shared instance that records the latest device volume and passes each change to every
 * session returned by the cached d object. a(Context) builds the object stored in d_2 from the
 * settings provider and observer factory, so it must be called before e() or f(), which call into
 * d_2. The callbacks a(float) and a(boolean) come through the two interfaces.
 */
package com.iab.omid.library.startio.internal;

import android.content.Context;
import android.os.Handler;

import com.iab.omid.library.startio.walking.TreeWalker;

import java.util.Iterator;

public class j implements com.iab.omid.library.startio.devicevolume.c, e.a {
    private static j f;
    /**
     * Last volume seen by a(float); b() returns it, and it reads 0.0 until the first callback.
     */
    private float a = 0.0F;
    private d e;
    private com.iab.omid.library.startio.devicevolume.d d_2;
    private final com.iab.omid.library.startio.devicevolume.e b;
    private final com.iab.omid.library.startio.devicevolume.b c_2;

    public j(com.iab.omid.library.startio.devicevolume.e volumeObserverFactory, com.iab.omid.library.startio.devicevolume.b volumeSettingsProvider) {
        this.b = volumeObserverFactory;
        this.c_2 = volumeSettingsProvider;
    }

    /**
     * Calls d.c() only on first use and reuses that result afterwards.
     */
    private d a() {
        if (this.e == null) {
            this.e = d.c();
        }

        return this.e;
    }

    /**
     * The first call builds the instance with a new provider and factory; later calls return that
     * same instance.
     */
    public static j c() {
        if (f == null) {
            com.iab.omid.library.startio.devicevolume.b settingsProvider = new com.iab.omid.library.startio.devicevolume.b();
            com.iab.omid.library.startio.devicevolume.e observerFactory = new com.iab.omid.library.startio.devicevolume.e();
            f = new j(observerFactory, settingsProvider);
        }

        return f;
    }

    // Stores the new device volume and forwards it to every registered ad session.
    @Override
    public void a(float volume) {
        this.a = volume;
        Iterator sessions = a().a().iterator();
        while(sessions.hasNext()) {
            com.iab.omid.library.startio.adsession.a session = (com.iab.omid.library.startio.adsession.a) sessions.next();
            session.d().a(volume);
        }

    }

    public void a(Context context) {
        com.iab.omid.library.startio.devicevolume.a vset = this.c_2.a();
        this.d_2 = this.b.a(new Handler(), context, vset, this);
    }

    @Override
    public void a(boolean isActive) {
        TreeWalker wt = TreeWalker.getInstance();
        if(isActive)
            wt.h();
        else wt.g();
    }

    public float b() {
        return this.a;
    }

    public void d() {
        c.g().d();
    }

    public void e() {
        // Registers this instance with c.g() before calling e() on it.
        c.g().a(this);
        c.g().e();
        TreeWalker.getInstance().h();
        this.d_2.b();
    }

    public void f() {
        TreeWalker.getInstance().j();
        c.g().f();
        this.d_2.c();
    }
}
