/*
 * JUnit run listener that installs the keystore provider from stubs/keystore when the run starts
 * and again as each test starts. The provider is then in place before any test's app starts.
 */
package com.quavavia.missinginformation.testing;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import keystore.AndroidKeyStoreProvider;

/**
 * Puts the Android Keystore stand-in (stubs/keystore) in place before each test starts the app, whose
 * MaximusApp keeps the database key with androidx.security. Surefire registers this listener for every
 * test run (pom.xml, surefire property "listener").
 */
public class InstallKeystore extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        AndroidKeyStoreProvider.install();
    }

    @Override
    public void testStarted(Description description) {
        AndroidKeyStoreProvider.install();
    }
}
