package com.google.firebase.d;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.j;
import com.google.android.gms.common.api.k;
import com.google.android.gms.d.h;
import com.google.android.gms.internal.b.au;

final class e implements k {

    private final a_2 b;
    private final h a;

    e(a_2 config, h completion) {
        this.b = config;
        this.a = completion;
    }

    /**
     * Casts the result to au and passes it to b.a together with the stored completion a.
     */
    @Override
    public final void a(@NonNull j result) {
        au fetchResult = (au) result;
        this.b.a(this.a, fetchResult);
    }
}
