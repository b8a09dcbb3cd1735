package com.galnovel.pagewerkz.ui.account;

import androidx.lifecycle.ViewModel;

/**
 * The Account tab's view model; it holds no state yet.
 */
public class AccountViewModel extends ViewModel {
}
