/*
 * Drives a chat bottom bar that switches between a tap-to-type placeholder, an editable text field
 * and a voice-recording view. Text changes flow through updateOperateView, which picks the send or
 * stop icon and shows the expand button; the send button either stops a running reply through
 * stopAnswer or hands trimmed text to the host ChatActivity. Voice input starts in talk with a
 * permission request, runs through the record view's callbacks into AudioRecorder, and
 * convertAudio posts the finished file to the host, which later answers with showAudioText or
 * showAudioTextFail. The binding must be inflated in onCreateView before any public method that
 * touches views is called.
 */
package com.valmevio.wudong.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.Layout
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.request.ExplainScope
import com.valmevio.wudong.R
import com.valmevio.wudong.bean.MenuBean
import com.valmevio.wudong.util.MMKVUtil
import com.valmevio.wudong.weiget.IOSRecordAnimatedView
import java.io.File
import kb.BaseFragment
import lb.EmotionMainIos2Binding
import tb.AudioRecorder
import tb.DensityUtils
import tb.KeyboardUtils
import ob.AudioAction
import nb.gone
import nb.invisible
import nb.setOnSingleClickListener
import nb.visible
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

class EmotionMainIOS2Fragment : BaseFragment() {

    private val TAG = "ZT5-EmotionMainFragment"
    private var audioRecorder: AudioRecorder? = null
    /**
     * Mirrors the last keyboard visibility event, so the voice button's click knows whether to
     * hide or show the keyboard.
     */
    private var isOpenKeyborad = false
    private lateinit var binding: EmotionMainIos2Binding
    /**
     * Same view as binding.ravRecord, looked up by id in initView; the two references are used
     * interchangeably.
     */
    private lateinit var ravRecord: IOSRecordAnimatedView
    private var contentView: View? = null

    /**
     * 是否正在请求回复
     */
    var isRequesting = false
        set(value) {
            field = value
            // The host may set isRequesting before onCreateView has run; the check skips the icon
            // refresh then instead of touching an uninitialized binding.
            if (this::binding.isInitialized)
                updateOperateView(binding.bottomBar.etInput.text.toString())
        }

    /**
     * 是否绑定到底部输入地址,否则是其它的独立使用
     */
    private var isBindToBarEditText = true

    /**
     * 是否需要语音按钮
     */
    private var isVoice = true

    companion object {
        private const val CURRENT_POSITION_FLAG = "CURRENT_POSITION_FLAG"

        /**
         * 隐藏底部bar的输入框和按钮
         */
        const val HIDE_BAR_EDITTEXT_AND_BTN = "hide bar's editText and btn"

        /**
         * 是否绑定到底栏的EditText
         */
        const val BIND_TO_EDITTEXT = "bind_to_edittext"
        /**
         * The bundle may carry BIND_TO_EDITTEXT, which onCreateView reads.
         */
        fun newInstance(bundle: Bundle?): EmotionMainIOS2Fragment {
            return EmotionMainIOS2Fragment().apply {
                arguments = bundle
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without a parent, so the root is returned unattached for the fragment framework
        // to add.
        binding = EmotionMainIos2Binding.inflate(layoutInflater)
        audioRecorder = AudioRecorder(requireContext())
        arguments?.let {
            // If arguments exist but lack the key, getBoolean returns false and the default of
            // true is replaced. With no arguments the default stays.
            isBindToBarEditText = it.getBoolean(BIND_TO_EDITTEXT)
        }
        // initView must run before initListener, because the listeners are registered on the
        // lateinit ravRecord that initView assigns; the reverse order would throw on access.
        initView()
        initListener()
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping and clearing here keeps a running recording from continuing after the fragment
        // is destroyed.
        audioRecorder?.stopRecording()
        audioRecorder?.clearRecording()
    }

    /**
     * 获取宿主Activity
     */
    val currentActivity: ChatActivity
        get() = activity as ChatActivity

    private fun convertAudio() {
        // The recorder is stopped before its outputFile is read so the file is complete; a missing
        // path or absent file shows the failure state instead of sending.
        audioRecorder?.stopRecording()
        val file = audioRecorder?.outputFile
        if (file.isNullOrEmpty() || !File(file).exists()) {
            binding.ravRecord.showConvertFail()
            return
        }
        currentActivity.sendUiIntent(
            AudioAction.ConvertAudio(
                file,
                ChatActivity.GPT_AUDIO_RECOGNIZE,
                "YOUR_API_KEY",
            )
        )
    }

    /**
     * 初始化各控件的事件监听
     */
    @SuppressLint("NewApi")
    private fun initListener() {
        Log.w(TAG, "initListener")
        // Every open or close event from the activity's window updates isOpenKeyborad and the
        // keyboard icon.
        KeyboardVisibilityEvent.setEventListener(requireActivity()) { isOpen -> onKeyboardStateChanged(isOpen) }
        /**
         * 关闭编辑栏
         */
        binding.bottomBar.ivEditBarClose.setOnSingleClickListener {
            //清理数据
            binding.bottomBar.etInput.setText("")
            // Clearing the text first fires afterTextChanged, so the send icon resets before the
            // edit bar collapses.
            collapseView(binding.bottomBar.clEditBar)
        }

        /**
         * 调用系统键盘
         */
        binding.bottomBar.tvInput.setOnSingleClickListener {
            showKeybordView()
        }

        ravRecord.setOnRecordCompelteListener {
            binding.bottomBar.ivVoice.setImageResource(R.drawable.icon_voice_done)
        }

        // Cancel path: the recording is stopped and discarded, the record view hidden and the
        // normal bar restored.
        ravRecord.setOnStopRecordListener {
            binding.bottomBar.ivVoice.setImageResource(R.drawable.icon_voice_done)
            audioRecorder?.stopRecording()
            audioRecorder?.clearRecording()
            Log.e("ZT5", "ravRecord:${DensityUtils.px2dp(requireContext(), ravRecord.height)}")
            gone(ravRecord)
            visible(binding.bottomBar.clBottombar)
            Log.e("ZT5", "clBottombar:${DensityUtils.px2dp(requireContext(), binding.bottomBar.clBottombar.height)}")
        }

        // Starting the recorder here relies on the permission already granted through talk and
        // onPermissionResult.
        ravRecord.setOnRecordListener {
            realTalk()
        }

        ravRecord.setOnConvertListener {
            convertAudio()
        }

        // Recorder volume and elapsed time are forwarded so the record view can animate and show
        // the timer.
        audioRecorder?.setVolumeListener { volume ->
            ravRecord.setVolume(volume)
        }

        audioRecorder?.setDurationListener { duration ->
            ravRecord.updateRecordTime(duration)
        }

        binding.bottomBar.etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                updateOperateView(s.toString())
            }
        })

        binding.bottomBar.ivExpand.setOnSingleClickListener {
            val dialog = ExpandDialogFragment(binding.bottomBar.etInput.text.toString())
            dialog.show(currentActivity.supportFragmentManager, binding.bottomBar.etInput.text.toString())
            dialog.setListener(object : DialogFragmentListener {
                // The dialog's text replaces the input with the cursor at its end; when send is
                // true, clicking ivTalk reuses the normal send path, including the stop check.
                override fun onDismiss(send: Boolean, tx: String) {
                    binding.bottomBar.etInput.apply {
                        setText(tx)
                        setSelection(tx.length)
                        requestFocus()
                    }
                    if (send) {
                        binding.bottomBar.ivTalk.performClick()
                    }
                }
            })
        }


        binding.bottomBar.ivTalk.setOnSingleClickListener {
            // While a reply is in progress this button acts as stop, and the typed text stays
            // unsent.
            if (stopAnswer()) {
                return@setOnSingleClickListener
            }
            val tx = binding.bottomBar.etInput.text.toString().trim()
            // Input that is empty after trimming sends nothing, so whitespace-only text is never
            // sent.
            if (tx.isEmpty()) {
                return@setOnSingleClickListener
            }
            currentActivity.sendMsg(tx)
        }

        binding.bottomBar.ivVoice.setOnSingleClickListener {
            Log.w(TAG, "ivVoice-setOnSingleClickListener:" + isOpenKeyborad)
            if (isOpenKeyborad) {
                KeyboardUtils.hideKeyboard(requireActivity())
            } else {
                showKeybordView()
            }
        }

        // Drawn at half opacity, 128 of 255.
        binding.bottomBar.ivUpload.imageAlpha = 128
        binding.bottomBar.ivUpload.setOnSingleClickListener {
            Toast.makeText(requireContext(), "正在开发中，敬请期待", Toast.LENGTH_SHORT).show()
            // After the toast, the tap still goes on to request the recording permission.
            talk()
        }
    }

    /**
     * 键盘状态监听
     */
    private fun onKeyboardStateChanged(isOpen: Boolean) {
        // 处理键盘状态变化
        isOpenKeyborad = isOpen
        if (isOpen) {
            Log.e(TAG, "Keyboard is open")
            binding.bottomBar.ivVoice.setImageResource(R.drawable.icon_keyboard_hide)
        } else {
            binding.bottomBar.ivVoice.setImageResource(R.drawable.icon_keyboard_show)
            Log.e(TAG, "Keyboard is close")
            // Closing the keyboard with empty input falls back to the placeholder; with text
            // present the field stays visible.
            if (binding.bottomBar.etInput.text.toString().isEmpty()) {
                hideKeybordView()
            }
        }
    }

    private fun hideKeybordView() {
        visible(binding.bottomBar.tvInput)
        gone(binding.bottomBar.etInput)
        KeyboardUtils.hideKeyboard(requireActivity())
        gone(binding.bottomBar.ivExpand)
    }

    private fun initView() {
        ravRecord = binding.root.findViewById(R.id.rav_record)
        // Deferred with post so the record view is initialised after it has been attached and laid
        // out.
        ravRecord.post { initRecordView() }
    }

    /**
     * 初始化录音参数
     */
    private fun initRecordView() {

        ravRecord.init(requireActivity())
        gone(ravRecord)
    }

    private fun selectUploadMode(position: Int, item: MenuBean) {
        when (item.type) {
            "21" -> {

            }

            "22" -> {

            }

            "23" -> {

            }
        }
    }

    private fun moveCursorAndClickInput(cursorEdit: EditText) {
        // 将光标移到最后一行
        cursorEdit.setSelection(cursorEdit.text.length)
        // The click on tvInput goes through showKeybordView, which shows the field and opens the
        // keyboard.
        binding.bottomBar.tvInput.performClick()

    }

    // 开启键盘
    private fun showKeybordView() {
        val editText = binding.bottomBar.etInput
        visible(editText)
        editText.requestFocus()
        KeyboardUtils.showKeyboard(requireActivity(), editText)
        // invisible rather than gone keeps the placeholder's space in the layout while the field
        // is shown.
        invisible(binding.bottomBar.tvInput)
    }

    private fun onExplainRequestReason(scope: ExplainScope, deniedList: List<String>) {
        // 当用户对权限申请作出拒绝时，会回调此函数
        Log.e("ZT5", "onExplainRequestReason")
    }

    private fun onPermissionResult(
        allGranted: Boolean,
        grantedList: List<String>,
        deniedList: List<String>
    ) {
        Log.e("ZT5", "TALK-$allGranted,${ravRecord.checkRecordingPermissionReject()}")
        // Stores that the audio permission has been requested once, whatever the outcome.
        MMKVUtil.put("KEY_IS_FIRST_REQUEST_AUDIO", false)
        // Recording starts when the permission is granted or when the record view's own permission
        // check returns true; otherwise the normal bar returns with a long toast.
        if (allGranted || ravRecord.checkRecordingPermissionReject()) {
            ravRecord.startRecording()
        } else {
            // 录音权限被拒绝
            visible(binding.bottomBar.clBottombar)
            gone(binding.ravRecord)
            Toast.makeText(
                requireContext(),
                "录音权限被拒绝,无法进行录音",
                Toast.LENGTH_LONG
            ).show()
        }

    }

    /**
     * 绑定到底栏
     */
    fun bindToContentView(contentView: View?) {
        this.contentView = contentView
    }

    /**
     * 清理输入框
     */
    fun clearInput() {
        binding.bottomBar.etInput.setText("")
    }

    @SuppressLint("NewApi")
    fun collapseView(view: View) {
        // The animation drives layoutParams.height down to 0, so the starting height is kept and
        // restored at the end; e.g. 120 px shrinks to 0 over 300 ms, then the view is GONE with
        // height 120 again, ready to be shown at full size.
        val originalHeight = view.height // 保存原始高度
        val animator = ValueAnimator.ofInt(view.height, 0).apply {
            duration = 300
            addUpdateListener { animation -> updateCollapseHeight(view, animation) }
        }

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                view.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                view.visibility = View.GONE
                val params = view.layoutParams
                params.height = originalHeight
                view.layoutParams = params
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })

        animator.start()
    }

    private fun updateCollapseHeight(view: View, animator: ValueAnimator) {
        // ofInt in collapseView makes animatedValue an Int, so the cast holds.
        val value = animator.animatedValue as Int
        val params = view.layoutParams
        params.height = value
        view.layoutParams = params
    }

    // 填入文本并弹出键盘编辑
    fun editInput(text: String) {
        val editText = binding.bottomBar.etInput
        visible(editText)
        editText.requestFocus()
        // The keyboard is requested before the text is set; setText then triggers
        // updateOperateView through the TextWatcher.
        KeyboardUtils.showKeyboard(requireContext(), editText)
        editText.setText(text)
        editText.setSelection(text.length)
        visible(binding.bottomBar.clEditBar)

    }

    /**
     * 是否正在转换或录音
     */
    fun isConvertOrRecord(): Boolean {
        // Delegates to the record view, so it needs the binding to be inflated.
        return binding.ravRecord.isConvertOrRecord()
    }

    fun realTalk() {
        Log.i(TAG, "realTalk")
        audioRecorder?.startRecording()

    }

    /**
     * 开始语音录音，请求权限
     */
    fun talk() {
        // The result of the RECORD_AUDIO request goes to onPermissionResult; a denial first calls
        // onExplainRequestReason.
        PermissionX.init(this)
            .permissions(android.Manifest.permission.RECORD_AUDIO)
            .onExplainRequestReason(::onExplainRequestReason)
            .request { allGranted, grantedList, deniedList ->
                onPermissionResult(allGranted, grantedList, deniedList)
            }
    }

    /**
     * 转换语音完成后，显示识别的文字
     */
    fun showAudioText(tx: String) {
        binding.ravRecord.showConvertComplete()
        gone(binding.ravRecord)
        visible(binding.bottomBar.clBottombar)
        val et = binding.bottomBar.etInput
        // Recognized text is trimmed and appended to what is already typed, e.g. "Hi " plus "
        // there " gives "Hi there".
        et.setText("${et.text}${tx.trim()}")
        // Moving the cursor and opening the keyboard wait 100 ms after the record view is hidden
        // and the bar shown.
        et.postDelayed(
            { moveCursorAndClickInput(et) }, 100
        )
        ravRecord.recordComplete()

    }

    /**
     * 转换失败
     */
    fun showAudioTextFail() {
        binding.ravRecord.showConvertFail()
    }

    /**
     * 显示键盘输入
     */
    fun showInputKeyboard() {
        visible(binding.bottomBar.clBottombar)
        gone(binding.ravRecord)
        binding.bottomBar.tvInput.performClick()
    }

    /**
     * 在输入框末尾追加文本
     */
    fun updateInput(text: String) {
        // Appended untrimmed, unlike showAudioText, and the cursor is moved to the new end.
        binding.bottomBar.etInput.setText("${binding.bottomBar.etInput.text}$text")
        binding.bottomBar.etInput.setSelection(binding.bottomBar.etInput.text.length)
    }

    fun updateOperateView(text: String) {
        // isVoice is true exactly when the given text is empty.
        isVoice = text.isEmpty()
        val editText = binding.bottomBar.etInput

        // The send icon uses the EditText's current length rather than the text parameter.
        val length = editText.text.length
        //计算有多少行
        val layout: Layout? = editText.layout
        // The layout is null before the first layout pass, which keeps the expand button hidden;
        // three or more lines show it.
        if (layout != null && layout.lineCount >= 3) {
            visible(binding.bottomBar.ivExpand)
        } else {
            gone(binding.bottomBar.ivExpand)
        }
        // The stop icon takes precedence over the send state while a reply is in progress.
        if (isRequesting) {
            binding.bottomBar.ivTalk.setImageResource(R.drawable.icon_stop)
        } else {
            if (length > 0)
                binding.bottomBar.ivTalk.setImageResource(R.drawable.icon_send)
            else
                binding.bottomBar.ivTalk.setImageResource(R.drawable.icon_send_disable)
        }

    }

    /**
     * 正在请求时停止当前回复
     * 返回是否已处理, 已处理时不再继续当前操作
     */

    fun stopAnswer(): Boolean {
        // Returns false when no reply is in progress, letting the caller go on to send.
        if (isRequesting) {
            // The reply is stopped through the host's view model, and the flag cleared, only when
            // the host is ChatActivity. With any other host, true is still returned and the flag
            // stays set.
            if (activity is ChatActivity) {
                currentActivity.sendUiIntent(ob.a_2.d_2)
                isRequesting = false
            }


            return true
        }
        return false
    }

}
