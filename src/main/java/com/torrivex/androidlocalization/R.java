package com.torrivex.androidlocalization;

public final class R {

    private R() {
    }

}
