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
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.viewbinding.ViewBinding;

import com.vellevik.lib_base.dialog.CustomLoadingDialog;

/**
 * Fragment base: the view is the root of {@link #inflateBinding}; once it is created the view
 * model of {@link #getViewModelClass()} is made in the store of {@link #getViewModelStoreOwner()}
 * and {@link #initView()}, {@link #setClickListeners()}, then {@link #initData()}, run. With
 * {@link #setKeepEverything(boolean)} set, a view created again reuses the first binding.
 */
public abstract class BaseFragment<VM extends BaseViewModel, VB extends ViewBinding> extends Fragment {

    private VM viewModel;

    private VB binding;

    private boolean keepEverything;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (keepEverything && binding != null) {
            View root = binding.getRoot();
            if (root.getParent() instanceof ViewGroup) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
            return root;
        }
        binding = inflateBinding(inflater, container);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(getViewModelStoreOwner()).get(getViewModelClass());
        FlowLiveDataConversions.asLiveData(viewModel.getLoadingTextFlow()).observe(getViewLifecycleOwner(), this::showLoadingText);
        initView();
        setClickListeners();
        initData();
    }

    @Override
    public void onDestroyView() {
        dismissLoading();
        super.onDestroyView();
    }

    @NonNull
    public VM getViewModel() {
        return viewModel;
    }

    @NonNull
    public VB getBinding() {
        return binding;
    }

    public void setKeepEverything(boolean keepEverything) {
        this.keepEverything = keepEverything;
    }

    /**
     * Where the view model lives: this fragment unless a subclass shares its activity's.
     */
    @NonNull
    protected ViewModelStoreOwner getViewModelStoreOwner() {
        return this;
    }

    protected void setClickListeners() {
    }

    public void showLoading() {
        showLoadingText("");
    }

    public void dismissLoading() {
        showLoadingText(null);
    }

    @NonNull
    protected abstract Class<VM> getViewModelClass();

    @NonNull
    protected abstract VB inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container);

    protected void initView() {
    }

    protected abstract void initData();

    private CustomLoadingDialog loadingDialog;

    /**
     * Shows the loading dialog with the view model's text ("" keeps the dialog's own), or closes
     * it when the text is null.
     */
    private void showLoadingText(@Nullable String text) {
        if (text == null) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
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
