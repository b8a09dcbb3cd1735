/*
 * Dagger component over the activity bindings; PageWerkzApp injects itself through it.
 */
package com.galnovel.library;

import dagger.Component;
import dagger.android.AndroidInjectionModule;

@Component(modules = {AndroidInjectionModule.class, ActivityBindingModule.class})
public interface AppComponent {
    void inject(PageWerkzApp app);
}
