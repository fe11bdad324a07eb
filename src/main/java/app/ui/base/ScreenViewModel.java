package app.ui.base;

import androidx.lifecycle.ViewModel;

/**
 * View model of screens that keep no state of their own, such as the help dialog. The default
 * ViewModelProvider factory creates it through the public no-argument constructor.
 */
public class ScreenViewModel extends ViewModel {
}
