// Stand-in for Google Play services (not served): an OAuth scope named by its URI.
package com.google.android.gms.common.api;

public final class Scope {
    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && mScopeUri.equals(((Scope) o).mScopeUri);
    }

    @Override
    public int hashCode() {
        return mScopeUri.hashCode();
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
