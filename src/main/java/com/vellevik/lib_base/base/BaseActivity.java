package com.vellevik.lib_base.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.FlowLiveDataConversions;
import androidx.lifecycle.ViewModelProvider;

import com.vellevik.lib_base.dialog.CustomLoadingDialog;
import androidx.viewbinding.ViewBinding;

/**
 * Activity base: onCreate first asks {@link #shouldInterceptStart()}, and stops there when it returns
 * true; otherwise it sets the binding's root as the content view, hands the root's window insets to
 * {@link #onApplyWindowInsets}, creates the view model of {@link #getViewModelClass()}, then calls
 * {@link #initView()} and {@link #initData()} in that order.
 */
public abstract class BaseActivity<VM extends BaseViewModel, VB extends ViewBinding> extends AppCompatActivity {

    private VM viewModel;

    private VB binding;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldInterceptStart()) {
            return;
        }
        binding = createViewBinding();
        setContentView(binding.getRoot());
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), this::onApplyWindowInsets);
        viewModel = new ViewModelProvider(this).get(getViewModelClass());
        FlowLiveDataConversions.asLiveData(viewModel.getLoadingTextFlow()).observe(this, this::showLoadingText);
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

    /**
     * True when the activity has handled its start itself (and finished), so no view is made.
     */
    protected boolean shouldInterceptStart() {
        return false;
    }

    /**
     * The root view's window insets; by default the view applies them as it would without a listener.
     */
    @NonNull
    protected WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
        return ViewCompat.onApplyWindowInsets(v, insets);
    }

    @NonNull
    protected abstract Class<VM> getViewModelClass();

    @NonNull
    protected abstract VB createViewBinding();

    protected abstract void initView();

    protected abstract void initData();

    private CustomLoadingDialog loadingDialog;

    public void showLoading(@Nullable String text) {
        showLoadingText(text == null ? "" : text);
    }

    public void hideLoading() {
        showLoadingText(null);
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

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
