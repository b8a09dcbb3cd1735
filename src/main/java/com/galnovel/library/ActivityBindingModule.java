/*
 * Dagger module that generates an injector for SecondWebViewActivity, so the activity receives its
 * dependencies.
 */
package com.galnovel.library;

import com.galnovel.pagewerkz.ui.secondwebview.SecondWebViewActivity;

import dagger.Module;
import dagger.android.ContributesAndroidInjector;

@Module
public abstract class ActivityBindingModule {
    @ContributesAndroidInjector
    abstract SecondWebViewActivity contributeSecondWebViewActivity();
}
