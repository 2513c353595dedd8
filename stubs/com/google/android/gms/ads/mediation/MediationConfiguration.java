/*
 * Stand-in for Google Mobile Ads' MediationConfiguration under its real name: the same type as the
 * shrunk l.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.a_2;

public class MediationConfiguration implements l {
    private final AdFormat format;
    private final Bundle serverParameters;

    public MediationConfiguration(AdFormat format, Bundle serverParameters) {
        this.format = format;
        this.serverParameters = serverParameters;
    }

    public AdFormat getFormat() {
        return format;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }

    @Override
    public a_2 a() {
        return a_2.valueOf(format.name());
    }

    @Override
    public Bundle b() {
        return serverParameters;
    }
}
