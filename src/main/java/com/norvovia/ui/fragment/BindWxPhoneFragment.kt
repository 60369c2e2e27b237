/*
 * Binds a phone number to the account through the activity-scoped LoginViewModel:
 * requestVerificationCode checks the number and opens a slider dialog, whose success sets sending
 * and asks the view model to send a code. Each boolean from isLoggedInFlow clears sending and
 * either starts the resend countdown (true) or re-enables the code button (false). submitBinding
 * sends phone and code to bindAccountPhoneV3, and a loginEventFlow value of 1 finishes the
 * activity. onDestroyView cancels the countdown and clears sending.
 */
package com.norvovia.ui.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.utils.ClickThrottle
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.databinding.FragmentWxBindPhoneBinding
import com.norvovia.dialog.SliderValidationDialog
import com.norvovia.viewmodel.LoginViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BindWxPhoneFragment : BaseFragment<LoginViewModel, FragmentWxBindPhoneBinding>() {

    private var countdownJob: Job? = null
    /**
     * True from slider success until the next isLoggedInFlow value or view destruction; it blocks
     * a second send request in that window.
     */
    private var sending = false
    /**
     * Start of the countdown: the button shows 120, then 119 and so on down to 0, one step per
     * second, and is then re-enabled.
     */
    private var countdownSeconds = 120

    override fun getViewModelClass(): Class<LoginViewModel> = LoginViewModel::class.java

    /**
     * Fragments of the same activity get one shared LoginViewModel, so the flows collected here
     * are shared too.
     */
    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentWxBindPhoneBinding {
        return FragmentWxBindPhoneBinding.inflate(inflater, container, false)
    }

    override fun setClickListeners() {
        binding.ivBack.setOnClickListener { requireActivity().finish() }
        binding.tvGetCode.setOnClickListener { requestVerificationCode() }
        binding.tvBind.setOnClickListener { submitBinding() }
    }

    override fun initData() {
        lifecycleScope.launch {
            viewModel.isLoggedInFlow.collect { bindPhoneSucceeded ->
                sending = false
                if (bindPhoneSucceeded) {
                    binding.tvGetCode.isEnabled = false
                    startCountdown()
                } else {
                    binding.tvGetCode.isEnabled = true
                    binding.tvGetCode.text = "发送验证码"
                }
            }
        }
        lifecycleScope.launch {
            // 1 is a saved login; a failed bind has already shown its message.
            viewModel.loginEventFlow.collect { code ->
                if (code == 1) {
                    requireActivity().finish()
                }
            }
        }
    }

    fun submitBinding() {
        if (ClickThrottle.isThrottled(200)) {
            return
        }
        val phone = binding.etPhone.text.toString().trim()
        val code = binding.etCode.text.toString().trim()
        if (phone.isEmpty()) {
            ToastUtil.showTip("请输入手机号")
            return
        }
        if (code.isEmpty()) {
            ToastUtil.showTip("请输入验证码")
            return
        }
        viewModel.bindAccountPhoneV3(phone, code)
    }

    fun requestVerificationCode() {
        if (ClickThrottle.isThrottled(200) || sending) {
            return
        }
        val countdown = countdownJob
        if (countdown?.isActive == true) {
            return
        }

        val phoneNumber = binding.etPhone.text.toString().trim()
        // The whole trimmed text must match: 11 digits, starting with 1 and then 3 to 9. For
        // example 13800138000 passes, but 12345678901 fails on its second digit.
        if (!phoneNumber.matches(Regex("1[3-9][0-9]{9}"))) {
            ToastUtil.showTip("请输入正确格式的手机号码")
            return
        }

        // Captured now so the callbacks check the view that made the request, since the dialog can
        // finish after that view is gone.
        val owner = viewLifecycleOwner
        SliderValidationDialog.show(requireActivity(), phoneNumber, object : SliderValidationDialog.DialogCallback {
            override fun onSuccess() {
                // Once the view is gone, binding must not be touched, so the send is dropped.
                if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED || view == null || !isAdded) {
                    return
                }
                // Checked again because a send may have started while the dialog was open.
                if (sending) {
                    return
                }
                sending = true
                binding.tvGetCode.isEnabled = false
                binding.tvGetCode.text = "发送中..."
                viewModel.sendAccountVerifiyCodeV3(phoneNumber)
            }

            override fun onFailure(message: String?) {
                if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
                    return
                }
                if (!message.isNullOrEmpty()) {
                    ToastUtil.show(message)
                }
            }
        })
    }

    private fun startCountdown() {
        // Only one countdown runs at a time; a repeated true emission does not restart it.
        if (countdownJob?.isActive == true) {
            return
        }
        countdownJob = lifecycleScope.launch {
            // Runs the button updates on the main thread.
            withContext(Dispatchers.Main) {
                binding.tvGetCode.isEnabled = false
                binding.tvGetCode.text = "${countdownSeconds}秒后重发"
                var secondsLeft = countdownSeconds
                while (secondsLeft > 0) {
                    delay(1000)
                    secondsLeft--
                    binding.tvGetCode.text = "${secondsLeft}秒后重发"
                }
                binding.tvGetCode.isEnabled = true
                binding.tvGetCode.text = "获取验证码"
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling stops the loop from writing to the binding of a destroyed view. Clearing
        // sending lets a recreated view request a code again.
        countdownJob?.cancel()
        countdownJob = null
        sending = false
    }
}
