/*
 * Stand-in for Google Mobile Ads' MediationConfiguration under its real name: the same type as the
 * shrunk l.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

import com.google.android.gms.ads.AdFormat;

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
    public AdFormat a() {
        return format;
    }

    @Override
    public Bundle b() {
        return serverParameters;
    }
}
