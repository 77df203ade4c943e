/*
 * Hosts the chat input bar of ChatWebActivity: typed text, hold-to-talk voice capture, a row of
 * hint chips and a strip of files being uploaded. onCreateView inflates the binding, creates both
 * adapters and the speech manager, and only then wires listeners, because every listener touches
 * those lateinit fields. Files arrive from three sources (document picker, camera, photo grid) and
 * all go through addUploadFile, which posts an upload intent to the activity. Upload progress,
 * failures and hint data come back as EventBus events, which the fragment receives between
 * onCreate and onDestroy. The isRequesting flag switches the talk button between sending a message
 * and stopping the current answer.
 */
package com.valmevio.wudong.ui

import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.luck.picture.lib.entity.LocalMedia
import com.permissionx.guolindev.PermissionX
import com.valmevio.wudong.base.MyApplication
import com.valmevio.wudong.bean.RecommendBean
import com.valmevio.wudong.bean.UploadFileBean
import com.valmevio.wudong.bean.event.HintViewDataEvent
import com.valmevio.wudong.bean.event.HintViewVisiableEvent
import com.valmevio.wudong.bean.event.UploadFailEvent
import com.valmevio.wudong.bean.event.UploadFileProgressEvent
import com.valmevio.wudong.util.MMKVUtil
import com.valmevio.wudong.weiget.RecordButton
import com.valmevio.wudong.weiget.UploadFileView

import java.io.File

import nb.gone
import nb.invisible
import nb.setOnSingleClickListener
import nb.visible

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import tb.KeyboardUtils
import tb.e1_2
import tb.w0_2

import x9.e_2

/**
 * 主页面
 */
@SuppressLint("NewApi")
class EmotionMainIOS2KDFragment : kb.b_2() {
    val TAG = "ZT5-EmotionMainFragment"
    /**
     * Request code handed to forResult in realSelectPhoto and matched again in onActivityResult;
     * other request codes are ignored there.
     */
    private val REQUEST_CODE_CHOOSE = 1001

    /**
     * Assigned first in onCreateView; any method that runs before that throws on access, which is
     * why the isRequesting setter checks isInitialized.
     */
    lateinit var binding: lb.t_2
    private var contentView: View? = null
    /**
     * Starts true but is replaced by the argument whenever arguments exist; Bundle.getBoolean
     * returns false for a missing key, so a bundle without BIND_TO_EDITTEXT turns it false.
     */
    private var isBindToBarEditText = true

    /**
     * Written by the keyboard visibility listener and printed in the voice button's log line.
     */
    private var isOpenKeyborad = false
    /**
     * True while the input is empty; recomputed on every text change by updateOperateView.
     */
    private var isVoice = true

    /**
     * Built in initSpeechView with the arguments (context, 60000); realTalk, the record callbacks
     * and onDestroy check isInitialized before using it.
     */
    lateinit var speechManager: sb.b_2

    /**
     * The adapter's addData and isHave results decide whether a new file is accepted.
     */
    private lateinit var uploadFileAdapter: jb.i_2
    private lateinit var chatHintAdapter: jb.c_2

    companion object {

        private const val CURRENT_POSITION_FLAG = "CURRENT_POSITION_FLAG"
        const val BIND_TO_EDITTEXT = "bind_to_edittext"
        const val HIDE_BAR_EDITTEXT_AND_BTN = "hide bar's editText and btn"
        /**
         * Arguments go in unchanged; onCreateView reads BIND_TO_EDITTEXT from them.
         */
        fun newInstance(data: Bundle?) = EmotionMainIOS2KDFragment().apply { arguments = data }
    }

    // 文件选择结果回调
    private val pickFileLauncher = registerForActivityResult(f.d_2()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A cancelled picker or a result without a data Uri leaves the list untouched.
            val uri: Uri? = result.data?.data
            if (uri != null) {
                try {
                    val filePath = uri.path
                    if (filePath.isNullOrEmpty()) {
                        // 选中的文件uri地址为空
                        Log.e(TAG, "选中的文件uri地址为空")
                    } else {
                        // Duplicates are detected by the Uri path, not by the copied file's path;
                        // this is the same value later stored as filepath.
                        if (uploadFileAdapter.isHave(uri.path!!)) {
                            // 选择的文件之前已经添加
                            getCurrentActivity().showToast("选择的文件之前已经添加")
                            return@registerForActivityResult
                        }
                        // The content is copied to a local file so the upload works on a real
                        // path; if the copy returns null, oriPath is null and the size falls back
                        // to 0L.
                        val copyFile = tb.m_2.copyUriToFile(requireContext(), uri)
                        val oriPath = copyFile?.absolutePath
                        val file_size = copyFile?.length() ?: 0L
                        val bean = UploadFileBean(
                            fileType = 1,
                            filepath = uri.path,
                            oriPath = oriPath,//真实路径
                            file_size = file_size

                        )
                        // With a null oriPath, addUploadFile still lists the item but sends no
                        // upload intent.
                        addUploadFile(bean)
                        Log.w("ZT5-FilePicker", "Selected file path: $copyFile")
                    }
                } catch (e: Exception) {
                    // Any exception from the copy or from the adapter lands here and produces the
                    // failure toast, so the picker callback never crashes the fragment.
                    Log.w("ZT5-FilePicker", "Error getting file path", e)
                    getCurrentActivity().showToast("文件添加失败")
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Order matters: binding must exist before initView, and initView creates the adapters
        // that initListener attaches listeners to.
        binding = lb.t_2.inflate(layoutInflater)
        arguments?.let {
            // Read before initView and the listeners run.
            isBindToBarEditText = it.getBoolean(BIND_TO_EDITTEXT)
        }
        initView()
        initSpeechView()
        initListener()
        return binding.root
    }

    private fun initView() {
        // The saved flag falls back to false when unset, so the toggle starts unselected the first
        // time.
        val isOpenDeepSeek = MMKVUtil.get<Boolean>("ISOPENDEEPSEEK", false) ?: false
        binding.content.tvDeepSeek.isSelected = isOpenDeepSeek

        // 初始时收起文件选择面板
        binding.content.ufvFile.postDelayed({
            // Posting defers the collapse to a later main-thread message instead of running it
            // during view creation; the 1L argument is passed to slideDown as given.
            binding.content.ufvFile.slideDown(1L)
        }, 0L)

        chatHintAdapter = jb.c_2()
        // Starts from the static list in w0_2; onHintDataEvent later replaces it.
        chatHintAdapter.setData(w0_2.chatHintList)
        binding.content.rvHint.adapter = chatHintAdapter
        uploadFileAdapter = jb.i_2(requireContext())
        // Horizontal list, so attached files appear side by side.
        binding.content.rvFile.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.content.rvFile.adapter = uploadFileAdapter
    }

    private fun initSpeechView() {
        // Called before the speech manager is constructed, each time the view is created.
        MyApplication.initializeMsc(requireContext())
        // A recreated view replaces the manager, so the old one is released first.
        if (::speechManager.isInitialized) speechManager.destroy()
        // The 60000 value is passed to the constructor as is.
        speechManager = sb.b_2(requireContext(), 60000)
    }

    private fun initListener() {
        uploadFileAdapter.setListener(object : jb.i_2.d_2 {
            override fun onItemDelete(position: Int, bean: UploadFileBean) {
                // Only items with a local copy have an upload to cancel; the d_2 intent carries
                // that path, and the row is removed either way.
                bean.oriPath?.let {
                    getCurrentActivity().sendUiIntent(ob.a_2.d_2(it))
                }
                uploadFileAdapter.removeItem(bean)
            }

            override fun onItemRetry(position: Int, bean: UploadFileBean) {
                bean.oriPath?.let {
                    // Retry sends the same w intent that addUploadFile sends, then resets the bean
                    // and redraws its row.
                    getCurrentActivity().sendUiIntent(ob.a_2.w(it, bean.fileType))
                }
                bean.reupload()
                uploadFileAdapter.updateItem(bean)
            }

        })

        chatHintAdapter.setListener(object : jb.c_2.a_2 {
            override fun onItemClick(position: Int, bean: RecommendBean, view: View) {
                // A hint is sent straight away as a message with no attachments; a null title is
                // sent as an empty string.
                getCurrentActivity().sendMsg(arrayListOf(), bean.questTitle ?: "")
            }
        })

        binding.content.tvUpload.setOnSingleClickListener {
            // The button label doubles as the panel state: "上传" means closed, so a click opens the
            // panel and switches the label to "取消".
            if (binding.content.tvUpload.text.toString() == "上传") {
                binding.content.tvUpload.text = "取消"
                binding.content.ufvFile.slideUp()
            } else {
                binding.content.tvUpload.text = "上传"
                binding.content.ufvFile.slideDown()
            }
        }

        binding.content.ufvFile.setListener(object: UploadFileView.OnFileSelectListener {
            override fun onFileSelect(type: String) {
                // Any type other than the three listed strings does nothing.
                when (type) {
                    "camera" -> {
                        openCamera()
                    }
                    "file" -> {
                        openFilePicker()
                    }
                    "photo" -> {
                        selectPhoto()
                    }
                }
            }
        })


        binding.content.tvDeepSeek.setOnSingleClickListener {
            // Flips the selection and saves it at once, so isOpenDeepSeek and the next initView
            // both see the new value.
            it.isSelected = it.isSelected.not()
            MMKVUtil.put("ISOPENDEEPSEEK", it.isSelected)
        }

        binding.content.tvVoiceTalk.setOnSingleClickListener {
            getCurrentActivity().openVoiceChatPage()
        }

        binding.content.vSpeak.setOnFinishedRecordListener(object : RecordButton.OnRecordListener {
            override fun onCancelRecord() {
                Log.e(TAG, "setOnFinishedRecordListener-onCancelRecord")
                // Hiding the wave view and stopping the manager ends capture as soon as the record
                // button reports a cancel.
                binding.content.waveView.gone()
                // Listening ends with the cancel, as it does when the recording finishes.
                if (this@EmotionMainIOS2KDFragment::speechManager.isInitialized) {
                    speechManager.stop()
                }
            }

            override fun onCancelView(willCancel: Boolean) {
                Log.e(TAG, "setOnFinishedRecordListener-onCancelView:$willCancel")
                // While the finger is in the cancel zone the wave view is disabled and does not
                // redraw; moving back re-enables it.
                binding.content.waveView.isEnabled = !willCancel
            }

            override fun onFinishedRecord() {
                Log.e(TAG, "setOnFinishedRecordListener-onFinishedRecord")
                binding.content.waveView.gone()
                if (this@EmotionMainIOS2KDFragment::speechManager.isInitialized) {
                    speechManager.stop()
                }
            }

            override fun onRequestPermission() {
                // Only asks for the permission; the recording itself starts in onStartRecord. The
                // preference flag is cleared after any answer, and a denial brings back the bottom
                // bar along with a toast.
                PermissionX.init(requireActivity())
                        .permissions(Manifest.permission.RECORD_AUDIO)
                        .onExplainRequestReason { scope, deniedList ->
                            Log.e("ZT5", "onExplainRequestReason")
                        }
                        .request { allGranted, grantedList, deniedList ->
                            MMKVUtil.put("KEY_IS_FIRST_REQUEST_AUDIO", false)
                            if (!allGranted) {
                                binding.content.clBottombar.visible()
                                Toast.makeText(requireContext(), "录音权限被拒绝,无法进行录音", Toast.LENGTH_LONG).show()
                            }
                        }
            }

            override fun onStartRecord() {
                Log.e(TAG, "setOnFinishedRecordListener-onStartRecord")
                // Shows the wave view before listening starts, so the volume callbacks in realTalk
                // have a visible target.
                binding.content.waveView.visible()
                realTalk()
            }

        })

        Log.w(TAG, "initListener")
        // Registered against the activity, so events follow the whole window's keyboard, not only
        // this fragment's input.
        KeyboardVisibilityEvent.setEventListener(requireActivity()) { isOpen ->
            isOpenKeyborad = isOpen
            if (isOpen) {
                Log.e(TAG, "Keyboard is open")
                // The voice button is hidden while typing so speaking and typing are never offered
                // together.
                binding.content.ivVoice.gone()
            } else {
                Log.e(TAG, "Keyboard is close")
                // 键盘收起且输入框为空时退出输入状态
                if (binding.content.etInput.text.toString().isEmpty()) {
                    // A non-empty draft keeps the edit field visible when the keyboard closes;
                    // only an empty one returns to the placeholder and the voice button.
                    hideKeybordView()
                    binding.content.ivVoice.visible()
                }
            }
        }

        binding.content.ivEditBarClose.setOnSingleClickListener {
            // The text is cleared first, so the text watcher resets the button state before the
            // bar animates away.
            binding.content.etInput.setText("")
            collapseView(binding.content.clEditBar)
        }
        binding.content.tvInput.setOnSingleClickListener {
            showKeybordView()
        }
        binding.content.etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, so the expand button and the talk icon follow the text as
                // the user types.
                updateOperateView(s.toString())
            }
        })

        binding.content.ivExpand.setOnSingleClickListener {
            val curText = binding.content.etInput.getText().toString()
            // The dialog works on a copy of the text; the current text is also used as the
            // fragment tag.
            val dialog = ExpandDialogFragment(curText)
            dialog.show(getCurrentActivity().getSupportFragmentManager(), binding.content.etInput.getText().toString())
            dialog.setListener(object : DialogFragmentListener {
                override fun onDismiss(talkSend: Boolean, curText: String) {
                    val etInput = binding.content.etInput
                    // Writing the text back places the cursor at the end; when the dialog asks to
                    // send, the click goes through ivTalk and therefore through clickTalk.
                    etInput.setText(curText)
                    etInput.setSelection(curText.length)
                    etInput.requestFocus()
                    if(talkSend){
                        binding.content.ivTalk.performClick()
                    }
                }

            })
        }

        binding.content.ivTalk.setOnSingleClickListener {
            // Both talk buttons share clickTalk, so each one can also stop a running answer.
            clickTalk()
        }

        binding.content.ivTalk2.setOnSingleClickListener {
            clickTalk()
        }

        binding.content.ivVoice.setOnSingleClickListener {
            Log.w(TAG, "ivVoice-setOnSingleClickListener:$isOpenKeyborad")
            // The tag records which image was set last; null or 0 means the first click, which
            // switches to speak mode. The next click sees the other resource id and returns to
            // typing.
            if (binding.content.ivVoice.tag == 0 || binding.content.ivVoice.tag == null || binding.content.ivVoice.tag == 2131165526) {
                // The keyboard is hidden before the speak view is shown, so the hold-to-talk
                // button is not covered.
                KeyboardUtils.hideKeyboard(requireActivity())
                showSpeakView()
                binding.content.ivVoice.setImageResource(2131165444)
                binding.content.ivVoice.tag = 2131165444
            } else {
                showInputView()
                showKeybordView()
                binding.content.ivVoice.setImageResource(2131165526)
                binding.content.ivVoice.tag = 2131165526
            }
        }

    }

    private fun clickTalk() {
        // While an answer is running, a press stops it and sends nothing; the next press sends
        // normally.
        if (stopAnswer()) return
        val text = binding.content.etInput.text.toString().trim()
        // The text is trimmed before the check, so input of only spaces counts as empty and shows
        // the toast.
        if (text.isEmpty()) {
            Toast.makeText(requireContext(), "请先输入内容", Toast.LENGTH_SHORT).show()
            return
        }
        // The message goes out with an empty attachment list; the input is not cleared here, and
        // clearInput does that on request.
        getCurrentActivity().sendMsg(arrayListOf(), text)
    }

    /**
     * Returns the bar to its idle state: placeholder shown, edit field removed, keyboard closed,
     * expand button hidden.
     */
    private fun hideKeybordView() {
        binding.content.tvInput.visible()
        binding.content.etInput.gone()
        KeyboardUtils.hideKeyboard(requireActivity())

        binding.content.ivTalk2.gone()
        binding.content.ivTalk.visible()
        binding.content.ivExpand.gone()
    }

    /**
     * Focus is requested before showing the keyboard so it attaches to etInput; the placeholder
     * becomes invisible, not gone, so the bar keeps its size.
     */
    private fun showKeybordView() {
        val etInput = binding.content.etInput
        etInput.visible()
        etInput.requestFocus()
        KeyboardUtils.showKeyboard(requireActivity(), etInput)
        binding.content.ivTalk2.gone()
        binding.content.ivTalk.visible()
        binding.content.tvInput.invisible()
    }

    /**
     * Animates the view's height to 0, then hides it and restores the height. For example, a
     * 120-pixel bar shrinks over 300 ms to 0, becomes GONE, and gets 120 back, so a later
     * visible() shows it at full size. A view that has not been laid out has height 0, and the
     * animation simply ends at once.
     */
    @SuppressLint("NewApi")
    fun collapseView(view: View) {
        // 获取初始高度
        val initialHeight = view.getHeight()
        // 创建一个 ValueAnimator 用于处理动画
        val animator = ValueAnimator.ofInt(initialHeight, 0)
        animator.duration = 300 // 动画持续时间
        // 设置动画更新监听器，根据更新后的值调整 View 的高度
        animator.addUpdateListener { valueAnimator ->
            val newHeight = valueAnimator.animatedValue as Int
            val layoutParams = view.layoutParams
            layoutParams.height = newHeight
            view.layoutParams = layoutParams
        }
        // 设置动画监听器
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                view.setVisibility(View.VISIBLE)
            }

            override fun onAnimationEnd(animation: Animator) {
                // 动画结束后隐藏 View
                view.setVisibility(View.GONE)
                // 恢复原来的高度，以便下次动画使用
                val layoutParams = view.layoutParams
                layoutParams.height = initialHeight
                view.layoutParams = layoutParams
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        // 启动动画
        animator.start()
    }

    fun bindToContentView(content: View?) {
        // The view is stored as given and may be null.
        this.contentView = content
    }

    fun getCurrentActivity(): ChatWebActivity {
        // The cast throws if the fragment is detached or hosted by another activity type, so every
        // sendMsg and sendUiIntent call here needs a ChatWebActivity host.
        return activity as ChatWebActivity
    }

    fun isOpenDeepSeek(): Boolean {
        // Reads the toggle's live selection, which matches the stored flag because every click
        // saves it right away.
        return binding.content.tvDeepSeek.isSelected
    }

    fun isConvertOrRecord(): Boolean {
        // Always returns false.
        return false
    }

    private fun openCamera(){
        // 请求相机权限
        PermissionX.init(this)
            .permissions(Manifest.permission.CAMERA).request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    // 所有请求的权限都被授予
                    realOpenCamera()
                } else {
                    // 处理未被授予的权限
                    Toast.makeText(requireContext(), "These permissions are denied: $deniedList", Toast.LENGTH_LONG).show()
                }
            }

    }

    private fun realOpenCamera(){
        // Each captured item is turned into a type-2 bean that uses realPath for both paths and
        // the item's reported size; null items are skipped.
        w9.u_2.create(this)
                .openCamera(e_2.ofImage())
                .forResult(object : da.c0_2<LocalMedia> {
                    override fun onCancel() {
                    }

                    override fun onResult(result: java.util.ArrayList<LocalMedia>) {
                        val gson = Gson()
                        result.asSequence().filterNotNull().map {
                            val json = gson.toJson(it)
                            Log.w(TAG, "realOpenCamera:$json")
                            val makeFileInfo = UploadFileBean(
                                fileType = 2,
                                filepath = it.realPath,
                                oriPath = it.realPath,
                                file_size = it.size

                            )
                            makeFileInfo
                        }.forEach { addUploadFile(it) }

                    }
                })
    }

    /**
     * Any MIME type is allowed, and only openable content is listed; the result comes back through
     * pickFileLauncher.
     */
    private fun openFilePicker() {
        // 定义你想要打开的文件类型（MIME类型），例如 */* 表示任何类型文件
        val mimeType = "*/*"
        // 创建一个新的Intent，指定动作为获取内容，并设置MIME类型
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // 设置MIME类型为任意类型(即所有文件)
        intent.type = mimeType
        // 只显示可以打开的文件
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // 启动文件选择器，并等待用户选择结果
        pickFileLauncher.launch(intent)

    }

    /**
     * Both permissions must be granted; a partial grant shows the denied list and never opens the
     * grid.
     */
    private fun selectPhoto() {
        // 请求存储和相机权限
        PermissionX.init(this)
                .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA).request { allGranted, grantedList, deniedList ->
                    if (allGranted) {
                        // 所有请求的权限都被授予
                        realSelectPhoto()
                    } else {
                        // 处理未被授予的权限
                        Toast.makeText(requireContext(), "These permissions are denied: $deniedList", Toast.LENGTH_LONG).show()
                    }
                }
    }

    private fun realSelectPhoto(){
        // The grid allows up to 9 images, and the filter gets a size limit of 1024 * 1024 * 5 =
        // 5,242,880 bytes. The selection returns through onActivityResult with
        // REQUEST_CODE_CHOOSE, not through a callback here.
        dc.a_2.from(this) // 直接传入 Fragment 时，可以不用 getActivity()
                .choose(dc.b_2.ofImage(), false) // 只选择图片
                .countable(false) // 不显示数量
                .capture(true) // 开启拍照
                .captureStrategy(hc.a_2(true, "com.valmevio.wudong.fileprovider", "test")) // 拍照配置
                .maxSelectable(9) // 设置最大选择数量为 9
                .countable(true) // 选择照片时显示选中数量
                .addFilter(tb.o_2(320, 320, 1024 * 1024 * 5)) // 自定义过滤器，过滤尺寸和大小
                .gridExpectedSize(resources.getDimensionPixelSize(2131099820)) // 设置网格大小
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) // 竖屏
                .thumbnailScale(0.85f) // 缩略图比例
                .imageEngine(fc.a_2()) // 图片加载引擎
                .setOnSelectedListener { uriList, pathList ->
                    Log.e("ZT5-onSelected", "onSelected: pathList=$pathList")
                } // 选中回调
                .showSingleMediaType(true) // 只选择图片
                .originalEnable(true) // 启用原图选项
                .maxOriginalSize(10) // 设置原图最大大小
                .autoHideToolbarOnSingleTap(true) // 单击时自动隐藏/显示工具栏
                .setOnCheckedListener { isChecked ->
                    Log.e("ZT5-isChecked", "onCheck: isChecked=$isChecked")
                } // 原图选择回调
                .forResult(REQUEST_CODE_CHOOSE) // 请求码
    }

    fun showInputKeyboard() {
        // The bar is shown first, because clicking tvInput opens the keyboard for etInput inside
        // it.
        binding.content.clBottombar.visible()
        binding.content.tvInput.performClick()
    }



    fun editInput(input: String) {
        binding.content.etInput.visible()
        binding.content.etInput.requestFocus()
        KeyboardUtils.showKeyboard(requireContext(),binding.content.etInput)
        // The text replaces the draft, and the cursor goes after it; for "hi" the selection is set
        // to 2.
        binding.content.etInput.setText(input)
        binding.content.etInput.setSelection(input.length)
        binding.content.clEditBar.visible()

    }

    fun clearInput() {
        // Setting empty text fires the watcher, so isVoice becomes true and the expand button
        // hides.
        binding.content.etInput.setText("")
    }

    fun stopAnswer(): Boolean {
        // True means a request was in flight and the call consumed the tap. If the host is not a
        // ChatWebActivity, the flag stays set but true is still returned.
        if (isRequesting) {
            if (activity is ChatWebActivity) {
                val webActivity = activity as ChatWebActivity
                e1_2.stopAnswer(webActivity.getWebView())
                isRequesting = false
            }
            return true
        }
        return false
    }

    fun updateInput(input: String) {
        // Appends rather than replaces and moves the cursor to the end; "hello" plus " world"
        // gives "hello world" with the cursor at 11.
        binding.content.etInput.setText(binding.content.etInput.text.toString() + input)
        binding.content.etInput.setSelection(binding.content.etInput.text.length)
    }

    //更新操作视图
    fun updateOperateView(currentText: String) {
        isVoice = currentText.isEmpty()//是否放开语音
        val ruleText = binding.content.etInput.text.toString()
        //输入内容达到3行时显示展开按钮
        if ((binding.content.etInput.layout?.lineCount ?: 0) >= 3) {
            binding.content.ivExpand.visible()
        } else {
            binding.content.ivExpand.gone()
        }

        // The talk icon follows isRequesting, which is why the setter calls this method again.
        if (isRequesting) {
            binding.content.ivTalk.setImageResource(2131165475)
        } else {
            binding.content.ivTalk.setImageResource(2131165470)
        }
    }

    /**
     * Setting the flag redraws the talk icon at once; the isInitialized check allows it to be set
     * before onCreateView without touching a missing binding.
     */
    var isRequesting: Boolean = false
        set(value) {
            field = value
            if (::binding.isInitialized) {
                updateOperateView(binding.content.etInput.text.toString())
            }
        }

    fun talk() {
        // Unlike onRequestPermission in the record listener, a grant here starts listening
        // immediately through realTalk.
        PermissionX.init(this).permissions(Manifest.permission.RECORD_AUDIO)
                .onExplainRequestReason { scope, deniedList ->
                    Log.e("ZT5", "onExplainRequestReason")
                }
                .request { allGranted, grantedList, deniedList ->
                    MMKVUtil.put("KEY_IS_FIRST_REQUEST_AUDIO", false)
                    if (allGranted) {
                        realTalk()
                    } else {
                        binding.content.clBottombar.visible()
                        Toast.makeText(requireContext(), "录音权限被拒绝,无法进行录音", Toast.LENGTH_LONG).show()
                    }
                }
    }

    fun showSpeakView() {
        // The placeholder becomes the hold-to-talk label, centered; the wave view stays hidden
        // until recording starts.
        binding.content.tvInput.text = "按住说话"
        binding.content.tvInput.setGravity(Gravity.CENTER);
        binding.content.vSpeak.visible()
        binding.content.waveView.gone()

    }

    fun showInputView() {
        binding.content.tvInput.text = "发消息"
        // Restores the left-aligned placeholder and hides both voice views.
        binding.content.tvInput.setGravity(Gravity.CENTER_VERTICAL or Gravity.LEFT);
        binding.content.vSpeak.gone()
        binding.content.waveView.gone()
    }

    @SuppressLint("NewApi")
    fun realTalk(){
        Log.i(TAG,"realTalk")
        // Does nothing when the manager has not been built yet.
        if (!::speechManager.isInitialized) return
        speechManager.startListening(
                { result ->
                    // 部分识别结果回调
                    Log.w(TAG,"realTalk-onResult:$result")
                },
                { state ->
                    // 状态回调
                    when (state) {
                        is sb.c_2.a_2 -> Log.w(TAG, "开始说话")
                        is sb.c_2.c_3 -> Log.w(TAG, "结束说话")
                        is sb.c_2.f_2 -> {
                            Log.v(TAG, "音量：${state.volume}")
                            state.volume
                            // 将音频数据加入WaveView处理
                            state.data?.forEach { byte ->
                                binding.content.waveView.addData(byte.toShort())
                            }
                        }
                        is sb.c_2.d_2 -> Log.w(TAG, "错误：${state.message}")
                        is sb.c_2.e_2 -> Log.w(TAG, "会话ID：${state.id}")
                        is sb.c_2.b_2 -> {
                            // Non-empty text is sent as a message and listening stops; empty text
                            // goes through talk(), which checks the permission again and starts a
                            // new listening pass.
                            if(state.text.isNotEmpty()){
                                getCurrentActivity().sendMsg(arrayListOf(), state.text)
                                speechManager.stop()
                            }else{
                                talk()
                            }
                            Log.w(TAG, "识别完成:${state.text}")
                        }
                    }
                }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check prevents a second register call on the same instance; subscribers then run on
        // the main thread until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 释放资源
        if (::speechManager.isInitialized) {
            speechManager.destroy()
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    fun showAudioText(showText:String){

    }

    fun showAudioTextFail(){

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the photo grid's request code with RESULT_OK is handled; pickFileLauncher results
        // never arrive here.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            if (dc.a_2.obtainResult(data)?.get(0) != null) {
                Log.i("ZT5", "Matisse:" + dc.a_2.obtainResult(data))
                val selectedPhotos = dc.a_2.obtainPathResult(data)
                if (!selectedPhotos.isNullOrEmpty()) {
                    selectedPhotos.asSequence().filterNotNull().map {
                        // File.length() returns 0 for a path that does not exist, so such an image
                        // is listed with size 0.
                        val file = File(it)
                        val makeFileInfo = UploadFileBean(
                            fileType = 2,
                            filepath = it,
                            oriPath = it,

                            file_size = file.length()

                        )
                        makeFileInfo
                    }.forEach { addUploadFile(it) }
                    Log.e("ZT5-OnActivityResult ", dc.a_2.obtainPathResult(data)[0])
                }
                Log.e("ZT5-OnActivityResult ", dc.a_2.obtainOriginalState(data).toString())
            }
        }
    }

    private fun addUploadFile(bean: UploadFileBean){
        // A bean the adapter refuses stops here, before any visibility change or upload intent.
        if(!uploadFileAdapter.addData(bean)){
            return
        }
        if(uploadFileAdapter.itemCount > 0){
            binding.content.rvFile.visible()
        }else{
            binding.content.rvFile.gone()
        }
        // The w intent carries the local path and the file type (1 from the picker, 2 for images).
        bean.oriPath?.let {
            getCurrentActivity().sendUiIntent(ob.a_2.w(it, bean.fileType))
        }
        // If the selection panel is still open, the label is "取消", and clicking it closes the
        // panel and resets the label.
        if(binding.content.tvUpload.text == "取消"){
            binding.content.tvUpload.performClick()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHintDataEvent(event: HintViewDataEvent) {
        // Replaces the whole hint list with the one carried by the event.
        chatHintAdapter.setData(event.list)
    }

    /**
     * hint显示隐藏
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHintVisiableEvent(event: HintViewVisiableEvent) {
        if(event.isShow){
            binding.content.rvHint.visible()
        }else{
            binding.content.rvHint.gone()
        }
    }

    //上传失败
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadFailEvent(event: UploadFailEvent) {
        // Rows are matched by file path, the same key used in the progress updates.
        uploadFileAdapter.updateUploadFail(event.filepath)
    }

    //上传进度更新
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadFileProgressEvent(event: UploadFileProgressEvent){
        Log.i(TAG,"onUploadFileProgressEvent:$event")
        // The progress value is passed to the adapter unchanged, keyed by the event's file path.
        uploadFileAdapter.updateUploadProgress(event.filepath,event.progress)
    }

}
