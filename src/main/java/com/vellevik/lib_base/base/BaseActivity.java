package com.vellevik.lib_base.base;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.FlowLiveDataConversions;
import androidx.lifecycle.ViewModelProvider;

import com.vellevik.lib_base.dialog.CustomLoadingDialog;
import androidx.viewbinding.ViewBinding;

/**
 * Activity base: onCreate sets the binding's root as the content view, creates the view model of
 * {@link #getViewModelClass()}, then calls {@link #initView()} and {@link #initData()} in that order.
 */
public abstract class BaseActivity<VM extends BaseViewModel, VB extends ViewBinding> extends AppCompatActivity {

    private VM viewModel;

    private VB binding;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = createViewBinding();
        setContentView(binding.getRoot());
        viewModel = new ViewModelProvider(this).get(getViewModelClass());
        FlowLiveDataConversions.asLiveData(viewModel.getLoadingFlow()).observe(this, this::showLoadingText);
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
    protected abstract VB createViewBinding();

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
            loadingDialog = new CustomLoadingDialog(this);
        }
        if (!text.isEmpty()) {
            loadingDialog.setMessage(text);
        }
        loadingDialog.show();
    }
}
