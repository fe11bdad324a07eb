package app.ui.base.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModel;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Base of the fragments of the newer screens (CasaFragmentV2). It creates the subclass's view
 * model, builds the view through createView and binds its ButterKnife fields. It is shown as a
 * dialog only when its arguments carry ARG_SHOW_AS_DIALOG; otherwise it sits in its container like
 * any fragment.
 */
public abstract class BaseFragment<T extends ViewModel> extends DialogFragment {
    public static final String ARG_SHOW_AS_DIALOG = "BaseFragment.ARG_SHOW_AS_DIALOG";

    public T viewModel;
    public Unbinder unbinder;

    public abstract T createViewModel();

    public abstract View createView(LayoutInflater layoutInflater, ViewGroup parent);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        setShowsDialog(args != null && args.getBoolean(ARG_SHOW_AS_DIALOG, false));
        viewModel = createViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }
}
