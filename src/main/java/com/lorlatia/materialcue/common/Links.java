/*
 * Fixed Uri constants for the app's community, wiki, terms, contact and store pages, parsed once
 * when the interface loads.
 */
package com.lorlatia.materialcue.common;

import android.net.Uri;

/**
 * Constants with useful links
 */
public interface Links {

    Uri communityUri = Uri.parse("https://community.example/materialcue");
    Uri wikiUri = Uri.parse("https://docs.example/rhythm/wiki/Declarative-configuration");
    Uri termsUri = Uri.parse("https://materialcue.example/terms");
    Uri contactUri = Uri.parse("mailto:contact@materialcue.example");
    /**
     * The store address carries a referrer query parameter.
     */
    Uri playStoreUri = Uri.parse("https://play.google.com/store/apps/details?" +
        "id=com.lorlatia.materialcue&referrer=utm_source%3Dapp");
}
