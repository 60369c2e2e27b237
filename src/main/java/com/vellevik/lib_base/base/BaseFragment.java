package com.vellevik.lib_base.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.FlowLiveDataConversions;
import androidx.lifecycle.ViewModelProvider;

import com.vellevik.lib_base.dialog.CustomLoadingDialog;
import androidx.viewbinding.ViewBinding;

/**
 * Fragment base: the view is the root of {@link #inflateBinding}; once it is created the view
 * model of {@link #getViewModelClass()} is made and {@link #initView()}, then {@link #initData()},
 * run.
 */
public abstract class BaseFragment<VM extends BaseViewModel, VB extends ViewBinding> extends Fragment {

    private VM viewModel;

    private VB binding;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = inflateBinding(inflater, container);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(this).get(getViewModelClass());
        FlowLiveDataConversions.asLiveData(viewModel.getLoadingFlow()).observe(getViewLifecycleOwner(), this::showLoadingText);
        initView();
        initData();
    }

    @NonNull
    public VM getViewModel() {
        return viewModel;
    }

    @NonNull
    public VB getBinding() {
        return binding;
    }

    @NonNull
    protected abstract Class<VM> getViewModelClass();

    @NonNull
    protected abstract VB inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container);

    protected abstract void initView();

    protected abstract void initData();

    private CustomLoadingDialog loadingDialog;

    /**
     * Shows the loading dialog with the view model's text ("" keeps the dialog's own), or closes
     * it when the text is null.
     */
    private void showLoadingText(@Nullable String text) {
        if (text == null) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new CustomLoadingDialog(requireContext());
        }
        if (!text.isEmpty()) {
            loadingDialog.setMessage(text);
        }
        loadingDialog.show();
    }
}
