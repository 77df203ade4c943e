/*
 * Runs the chat screen, with a message list, a list of suggested questions, a history drawer and
 * an input fragment. All of it is driven by sending intent objects to the view model and rendering
 * the states it emits. onCreate inflates the binding and registers with EventBus, then wires
 * views, listeners, initial data and the state collector in that order. It defers the user-info
 * and history requests to idle handlers. The nullable conversationId links the steps: null means a
 * fresh chat, it is set by onNewIntent and showAddQuestion, and it is cleared by newChat.
 */
package com.valmevio.wudong.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Toast

import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.permissionx.guolindev.PermissionX
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.valmevio.wudong.R
import com.valmevio.wudong.bean.AddQuestionBean
import com.valmevio.wudong.bean.ChatDetailBean
import com.valmevio.wudong.bean.ChatHistoryItemBean
import com.valmevio.wudong.bean.ChatHistoryListBean
import com.valmevio.wudong.bean.ChatItemBean
import com.valmevio.wudong.bean.GptAnswerBean
import com.valmevio.wudong.bean.GptAnswerStreamBean
import com.valmevio.wudong.bean.RecommendBean
import com.valmevio.wudong.bean.UserBean
import com.valmevio.wudong.bean.YTChatHistoryBean
import com.valmevio.wudong.bean.event.ClearChatHistoryEvent
import com.valmevio.wudong.bean.event.CloseDrawerViewEvent
import com.valmevio.wudong.bean.event.UpdateUserInfoEvent
import com.valmevio.wudong.util.MMKVUtil
import com.valmevio.wudong.weiget.RenameDialog

import java.util.ArrayList

import nb.setOnSingleClickListener

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import tb.KeyboardUtils
import tb.o0_2
import tb.p0_2
import tb.w0_2

import kotlinx.coroutines.launch

class ChatActivity : kb.a_2() {

    lateinit var binding: lb.b_2
    val viewModel = ac.m_2()

    /**
     * Current conversation, where null means a new, unsaved chat. It is passed along with every
     * question that sendMsg and showGptAsk send, and showGptAsk also sends whether it is null.
     */
    private var conversationId: Int? = null

    /**
     * Page for loading one conversation's detail; clear() resets it to 1 and initData sends it.
     */
    private var pageNo = 1
    /**
     * Shared by the detail request and the server history poll.
     */
    private var pageSize = 10

    private var historyPageNo = 1
    /**
     * Page for the server history poll. It grows by one each time a page reports more, and it is
     * never reset here, so a later getChatHistory call resumes from the last page reached.
     */
    private var pollHistoryPageNo = 1
    private lateinit var chatAdapter: jb.b_2
    private lateinit var chatHintAdapter: jb.c_2
    private lateinit var chatHistoryAdapter: jb.f_2
    /**
     * Mirror of the history adapter's rows. It is refilled after each database load and emptied
     * together with the adapter on a clear-history event.
     */
    private val historyItemList = ArrayList<ChatHistoryItemBean>()
    /**
     * Must be false for the drawer-open handler to load history from the database.
     */
    private var isRequestChatHistory = false

    /**
     * Assigned in initView and replaced on each cancelled request. Only the two audio handlers
     * check isInitialized before touching it.
     */
    lateinit var emotionMainFragment: EmotionMainIOS2Fragment

    companion object {
        const val KEY_IS_GO_TO_LOGIN_PAGE = "KEY_IS_GO_TO_LOGIN_PAGE"
        /**
         * onNewIntent reads this extra; start() writes it as an Int.
         */
        const val KEY_CONVERSATION_ID = "conversationId"

        /**
         * The model name, temperature 0.7, limit 16000 and the token are passed together in every
         * ask intent.
         */
        const val GPT_MODEL = "valmevio"
        const val GPT_TOKEN = "YOUR_API_TOKEN"
        const val GPT_AUDIO_RECOGNIZE = "whisper-large-v3-turbo"



        /**
         * Opens a chat for a given conversation. onCreate never reads this extra, so the id only
         * takes effect when onNewIntent receives the intent.
         */
        fun start(context: Context, conversationId: Int) {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(KEY_CONVERSATION_ID, conversationId)
            context.startActivity(intent)
        }
    }

    private fun initLocationService() {
    }

    fun startLocation() {
        // Requests fine and coarse location together. Only a denial is handled, with a long toast;
        // a grant does nothing further here.
        PermissionX.init(this)
            .permissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .request { granted, _, _ ->
                if (!granted) {
                    Toast.makeText(this, "定位权限被拒绝,无法进行定位", Toast.LENGTH_LONG).show()
                }
            }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = lb.b_2.inflate(layoutInflater)
        setContentView(binding.root)
        // Register with EventBus
        EventBus.getDefault().register(this)

        // Order matters because initView creates the lateinit adapters and fragment that
        // initListener and initData use. initData may send an intent before observeState starts
        // collecting.
        initView()
        initListener()
        initData()
        observeState()
        initLocationService()
        // Defers the user-info and history loads until the main looper's queue goes idle.
        executeIdleHandler()
    }

    private fun askGpt(content: String) {
        val askQuestionList = chatAdapter.getAskQuestionList(content)
        viewModel.sendUiIntent(
            ob.a_2.l_2(
                content,
                askQuestionList,
                0.7f,
                GPT_MODEL,
                16000,
                GPT_TOKEN
            )
        )
    }

    private fun initEmotionMainFragment() {
        // Builds the input fragment bound to the main edit text with its input bar visible.
        val bundle = Bundle()
        //绑定主内容编辑框
        bundle.putBoolean(EmotionMainIOS2Fragment.BIND_TO_EDITTEXT, true)
        //是否隐藏输入栏控件
        bundle.putBoolean(EmotionMainIOS2Fragment.HIDE_BAR_EDITTEXT_AND_BTN, false)
        emotionMainFragment = EmotionMainIOS2Fragment.newInstance(bundle)
        //要绑定的主内容布局View
        emotionMainFragment.bindToContentView(binding.e)
        val transaction = supportFragmentManager.beginTransaction()
        // Each call replaces whatever fragment is in emotion_container; no back stack entry is
        // added, so Back leaves the screen rather than emptying the input bar.
        transaction.replace(R.id.emotion_container, emotionMainFragment)
        transaction.commit()
    }

    /**
     * Empties the message list and restarts detail paging; callers set the id and the visible
     * views afterwards.
     */
    private fun clear() {
        chatAdapter.clear()
        pageNo = 1
    }

    private fun initDrawerView() {
        binding.d.setScrimColor(Color.TRANSPARENT) // 设置灰度颜色为透明
        binding.o.setOnClickListener { Toast.makeText(this@ChatActivity, "Header Button Clicked!", Toast.LENGTH_SHORT).show() }

        // 设置历史列表刷新器
        binding.k.setEnableLoadMore(false)
        // Both refresh and load-more are disabled, so this listener matters only if refresh is
        // enabled; it just ends the indicator after 2000 ms.
        binding.k.setEnableRefresh(false)
        binding.k.setOnRefreshListener {
            binding.k.postDelayed({ binding.k.finishRefresh() }, 2000)
        }
        binding.k.setRefreshFooter(ClassicsFooter(this))
        // 设置历史列表数据
        binding.j.adapter = chatHistoryAdapter
    }

    /**
     * Must run after initView, since every adapter referenced here is lateinit.
     */
    private fun initListener() {
        chatHistoryAdapter.setListener(object : jb.f_2.a_2 {
            override fun onItemClick(bean: YTChatHistoryBean, position: Int, view: View) {}
            override fun onItemDelete(bean: YTChatHistoryBean, position: Int, view: View) {
                // Deletion goes through the view model. The row is removed only when the delete
                // state returns, using this position.
                viewModel.sendUiIntent(ob.a_2.e_2(position, bean.conversationId))
            }

            override fun onItemRename(bean: YTChatHistoryBean, position: Int, view: View) {

                RenameDialog(this@ChatActivity, object : RenameDialog.RenameListener {
                    override fun onRename(newName: String) {
                        // 更新列表数据的逻辑

                        viewModel.sendUiIntent(ob.a_2.s_2(newName, bean.conversationId))
                    }
                }).show()
            }
        })



        // Resets to a new chat locally; nothing is sent until the first message.
        binding.g.setOnClickListener {
            newChat()
        }

        // 打开历史面板

        binding.i.setOnSingleClickListener {
            KeyboardUtils.hideKeyboard(this@ChatActivity)
            // The keyboard is hidden first, and the drawer opens only if it is not already open.
            if (!binding.d.isDrawerOpen(Gravity.START)) binding.d.openDrawer(
                Gravity.START
            )

        }

        // 打开设置页面
        binding.f.setOnSingleClickListener {
            KeyboardUtils.hideKeyboard(this@ChatActivity)
            startActivity(
                Intent(
                    this@ChatActivity,
                    SettingActivity::class.java
                )
            )

        }

        // 键盘状态监听器
        o0_2.setListener(this, object : o0_2.a_2 {
            // Both show and hide forward the reported height to p0_2 unchanged.
            override fun keyBoardShow(height: Int) {
                Log.e(TAG, "键盘显示 高度$height")
                p0_2.setHeight(this@ChatActivity, height)
            }

            override fun keyBoardHide(height: Int) {
                Log.e(TAG, "键盘隐藏 高度$height")
                p0_2.setHeight(this@ChatActivity, height)
            }
        })
        // 侧滑栏拉开状态监听器
        binding.d.addDrawerListener(
            object : DrawerLayout.DrawerListener {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

                }

                override fun onDrawerOpened(drawerView: View) {
                    Log.d("Drawer", "Navigation Drawer Opened")
                    // Loads database history only when the list is empty and no request is
                    // flagged. Later openings reuse the adapter's rows.
                    if (!isRequestChatHistory) {
                        if (chatHistoryAdapter.list.isEmpty())
                            getChatHistoryForDb()
                    }
                    KeyboardUtils.hideKeyboard(this@ChatActivity)

                }

                override fun onDrawerClosed(drawerView: View) {
                    Log.d("Drawer", "Navigation Drawer Closed")
                    KeyboardUtils.hideKeyboard(this@ChatActivity)
                }

                override fun onDrawerStateChanged(newState: Int) {
                }
            })

        // 欢迎提示列表适配器

        chatHintAdapter.setListener(object : jb.c_2.a_2 {
            override fun onItemClick(position: Int, bean: RecommendBean, view: View) {
                // A null title becomes an empty string, which sendMsg drops.
                sendMsg(bean.questTitle ?: "")
            }
        })

        //对话列表

        // 对话列表刷新器
        binding.l.setOnRefreshListener {
            KeyboardUtils.hideKeyboard(this@ChatActivity)
            binding.l.postDelayed({ binding.l.finishRefresh() }, 2000)
        }
        binding.l.setOnLoadMoreListener {
            KeyboardUtils.hideKeyboard(this@ChatActivity)

            binding.l.postDelayed({ binding.l.finishLoadMore() }, 2000)
        }
    }


    private fun initData() {
        // With an id, requests its detail (isRefresh false, page pageNo, size pageSize). Without
        // one, shows w0_2.chatHintList and the home views.
        conversationId?.let {
            viewModel.sendUiIntent(
                ob.a_2.i_2(
                    false,
                    pageNo,
                    pageSize,
                    it
                )
            )

        } ?: run {
            chatHintAdapter.setData(w0_2.chatHintList)
            updateHomeUi()
        }

    }

    private fun updateHomeUi(isShow: Boolean = true) {
        // binding.c is shown and binding.b hidden only when the message list is empty and isShow
        // is true. onNewIntent passes false, so binding.b stays visible while a just-cleared
        // conversation reloads.
        if (chatAdapter.isEmpty && isShow) {
            binding.c.visibility = View.VISIBLE
            binding.b.visibility = View.GONE
        } else {
            binding.c.visibility = View.GONE
            binding.b.visibility = View.VISIBLE
        }
    }


    fun checkPermission(
        context: Context,
        permission: String?
    ): Int {
        // Returns 0 only when the check reports the permission denied for this process's pid and
        // uid. A null permission throws at the !!, and like any exception it is caught, leaving
        // the result at 1.
        var result = 1
        try {
            if (context.checkPermission(
                    permission!!,
                    Process.myPid(),
                    Process.myUid()
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                result = 0
            }
        } catch (ignore: Exception) {
        }

        return result
    }

    private fun initView() {
        // The header reads the cached user info; a failed load shows the default head, cropped to
        // a circle.
        Glide.with(this)
            .load(tb.u_2.userInfo?.avatar)
            .placeholder(R.drawable.icon_def_head)
            .error(R.drawable.icon_def_head)
            .apply(RequestOptions().centerCrop().circleCrop())
            .into(binding.h)
        binding.p.text = tb.u_2.userInfo?.username
        chatAdapter = jb.b_2(this)
        chatHintAdapter = jb.c_2()
        binding.n.adapter = chatHintAdapter

        binding.m.adapter = chatAdapter


        binding.l.setEnableRefresh(false)//是否启用下拉刷新功能
        binding.l.setEnableLoadMore(false)

        // Must exist before initDrawerView, which attaches it to the history list.
        chatHistoryAdapter = jb.f_2(this)

        initDrawerView()
        initEmotionMainFragment()
    }

    private fun newChat() {
        // A null id plus an emptied list makes updateHomeUi show binding.c again.
        conversationId = null
        clear()
        updateHomeUi()
    }


    fun sendMsg(text: String) {
        Log.w(TAG, "sendMsg:$text")
        // Empty text is dropped before the adapter builds the question list and the ask intent is
        // sent.
        if (text.isEmpty()) return
        val askQuestionList = chatAdapter.getAskQuestionList(text)
        viewModel.sendUiIntent(
            ob.a_2.l_2(
                text,
                askQuestionList,
                0.7f,
                GPT_MODEL,
                16000,
                GPT_TOKEN,
                conversationId
            )
        )
    }

    private fun observeState() {
        // Each emitted state is dispatched to one handler; state types not listed fall to the
        // empty else branch.
        coroutineScope.launch {
            viewModel.uiStateFlow.collect {
                when (it) {
                    is pb.a_2.b_2 -> showLoading()
                    is pb.a_2.e0_2 -> showSuccess()
                    is pb.a_2.f0_2 -> showToast(it.msg)
                    is pb.a_2.g_2 -> showChatDetail(it.isRefresh, it.bean)
                    is pb.a_2.h_2 -> showChatHistoryList(it.isPoll, it.bean)
                    is pb.a_2.l_2 -> showGptAnswer(it.bean)
                    is pb.a_2.n_2 -> showGptAnswerStream(it.bean)
                    is pb.a_2.o_2 -> showGptAnswerStreamComplete()
                    is pb.a_2.m_2 -> {
                        // An error state clears the fragment's requesting flag before its message
                        // is shown.
                        emotionMainFragment.isRequesting = false
                        showToast(it.message)
                    }

                    is pb.a_2.p_2 -> showGptAsk(it.text)
                    is pb.a_2.d_2 -> showAnswerRequestCancel()
                    is pb.a_2.j_2 -> showDeleteChat(it.position, it.conversationId)
                    is pb.a_2.e_2 -> showAudioText(it.text)
                    is pb.a_2.f_2 -> showAudioTextFail(it.msg)
                    is pb.a_2.d0_2 -> showUserInfo(it.user)
                    is pb.a_2.i_2 -> showChatHistoryListForDb(it.list)
                    is pb.a_2.c_2 -> showAddQuestion(it.isCreate, it.bean)
                    is pb.a_2.u_2 -> showSaveChatHistory(it.bean)
                    else -> {}
                }
            }
        }
    }

    fun showAddQuestion(isCreate: Boolean, bean: AddQuestionBean?) {
        Log.w(TAG, "CA-showAddQuestion-isCreate:$isCreate,$bean")
        // Adopts the returned id, or null when bean is null. Only a newly created conversation
        // with a non-null converted bean is saved to history through a further intent.
        conversationId = bean?.conversationId
        val historyBean = bean?.convertTo()
        Log.w(TAG, "CA-showAddQuestion-historyBean:$historyBean")
        if (isCreate && historyBean != null) {
            viewModel.sendUiIntent(ob.a_2.t_2(historyBean))
        }

    }

    fun showDeleteChat(position: Int, conversationId: Int) {
        // Removes the row by the position captured when delete was tapped; the id is not compared
        // with the row.
        chatHistoryAdapter.removeItem(position)
    }

    fun showAnswerRequestCancel() {
        // Rebuilds the input fragment, replacing the old one in the container, before clearing its
        // requesting flag.
        initEmotionMainFragment()
        emotionMainFragment.isRequesting = false
    }

    fun showAudioText(text: String) {
        // Guarded because this state could arrive before the fragment is created.
        if (::emotionMainFragment.isInitialized) {
            emotionMainFragment.showAudioText(text)
        }
    }


    fun showAudioTextFail(msg: String?) {
        msg?.let { showToast(msg) }
        if (::emotionMainFragment.isInitialized) {
            emotionMainFragment.showAudioTextFail()
        }
    }

    fun showChatDetail(isRefresh: Boolean, bean: ChatDetailBean) {
        // Each detail is converted and appended; isRefresh is not consulted.
        chatAdapter.addData(ChatItemBean.copyFromChatDetailItemBean(bean))
    }

    fun showChatHistoryList(isPoll: Boolean, bean: ChatHistoryListBean?) {
        // Chains the poll: while a page reports more, the counter advances and the next page is
        // requested with isPoll true. For example, with 25 items and a page size of 10, pages 1, 2
        // and 3 are fetched. Every page's items, possibly null, are written to the database
        // through mb.a_2.
        if (bean?.hasMore == true) {
            pollHistoryPageNo += 1
            getChatHistory(true)
        }
        mb.a_2.insertOrUpdateChatHistoryList(bean?.items)
    }

    fun showChatHistoryListForDb(list: List<YTChatHistoryBean>) {
        chatHistoryAdapter.setData(list)
        historyItemList.clear()
        // The mirror is copied from the adapter rather than from list, so it matches what the
        // adapter holds.
        historyItemList.addAll(chatHistoryAdapter.list)
    }

    fun showGptAnswer(bean: GptAnswerBean) {
        // A full answer ends the request, is appended, and switches to the message views.
        emotionMainFragment.isRequesting = false
        chatAdapter.addData(bean)
        updateHomeUi()

        // itemCount - 1 is the index of the row just added.
        binding.m.smoothScrollToPosition(chatAdapter.itemCount - 1)
    }

    fun showGptAnswerStream(bean: GptAnswerStreamBean) {
        // A stream chunk adds a row or updates the current one. The requesting flag stays set
        // until the complete state arrives.
        chatAdapter.addOrUpdateData(bean)
    }

    fun showGptAnswerStreamComplete() {
        emotionMainFragment.isRequesting = false
    }

    fun showGptAsk(text: String) {
        // Marks a request in flight, clears the input and keyboard, and appends the question
        // before scrolling. It then sends a further intent with the text, the current id,
        // tb.y.currentModel, and a flag that is true when no conversation exists yet.
        emotionMainFragment.isRequesting = true
        Log.w(TAG, "ui-showGptAsk:$text")
        emotionMainFragment.clearInput()
        KeyboardUtils.hideKeyboard(this)
        chatAdapter.addData(text)
        updateHomeUi()
        binding.m.smoothScrollToPosition(chatAdapter.itemCount - 1)
        viewModel.sendUiIntent(
            ob.a_2.a_3(
                ArrayList(),
                "",
                text,
                conversationId,
                tb.y.currentModel,
                0,
                false,
                conversationId == null)
        )
    }

    fun showSaveChatHistory(bean: YTChatHistoryBean) {
        // Appends the saved conversation to the drawer list.
        chatHistoryAdapter.addData(bean)
    }

    fun showUserInfo(bean: UserBean?) {
        // The same bean, possibly null, goes both to memory and to storage under KEY_USER_INFO.
        tb.u_2.userInfo = bean
        MMKVUtil.put("KEY_USER_INFO", bean)
    }

    private fun showError(error: pb.b_2.a_2) {

    }

    fun showLoading() {}
    fun showSuccess() {
    }

    override fun barColor(): Int {
        // Colour resource supplied to the base class through its barColor override.
        return R.color.color_212121
    }

    /**
     * EventBus delivers these three handlers on the main thread, so they may touch views directly.
     * They receive events only between register in onCreate and unregister in onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearChatHistory(event: ClearChatHistoryEvent) {
        historyItemList.clear()
        chatHistoryAdapter.clear()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCloseDrawerViewEvent(event: CloseDrawerViewEvent) {
        if (binding.d.isDrawerOpen(Gravity.START))
            binding.d.closeDrawers()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserInfoEvent(event: UpdateUserInfoEvent) {
        // Refreshes the header the same way initView does. A null user in the event leaves the
        // header unchanged.
        event.userInfo?.let { userInfo ->
            Glide.with(this)
                .load(userInfo.avatar)
                .placeholder(R.drawable.icon_def_head)
                .error(R.drawable.icon_def_head)
                .apply(RequestOptions().centerCrop().circleCrop())
                .into(binding.h)
            binding.p.text = userInfo.username
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            // Only an intent carrying the id reloads. The id defaults to 0 if the extra is not an
            // Int, the list is cleared, the message views are kept, and initData requests the
            // detail.
            if (it.hasExtra(KEY_CONVERSATION_ID)) {
                conversationId = it.getIntExtra(KEY_CONVERSATION_ID, 0)
                clear()
                updateHomeUi(false)
                initData()
            }
            // 判断是否需要跳转到登录页面
            if (intent.getBooleanExtra(KEY_IS_GO_TO_LOGIN_PAGE, false)) {
                val loginIntent = Intent(this, LoginActivity::class.java)
                startActivity(loginIntent)
                finish() // 可选：关闭当前 Activity
            }
        }
    }

    private fun executeIdleHandler() {
        // 在 Activity 的 onCreate() 方法中执行关键操作
        Looper.myQueue().addIdleHandler {
            // 在这里执行关键操作
            Log.w(TAG, "executeIdleHandler")
            tb.u_2.authToken?.let {
                viewModel.sendUiIntent(ob.a_2.q_2(it))
            }
            // 返回 false 以在操作完成后移除 IdleHandler
            false
        }
        Looper.myQueue().addIdleHandler {
            // 在这里执行关键操作
            Log.w(TAG, "executeIdleHandler")
            // Requests the first server history page with isPoll false, and separately loads the
            // stored history for the drawer.
            getChatHistory()
            getChatHistoryForDb()
            // 返回 false 以在操作完成后移除 IdleHandler
            false
        }
    }

    private fun getChatHistory(isPoll: Boolean = false) {
        // Uses pollHistoryPageNo rather than historyPageNo, together with the shared pageSize.
        viewModel.sendUiIntent(ob.a_2.j_2(isPoll, pollHistoryPageNo, pageSize))
    }

    private fun getChatHistoryForDb() {
        viewModel.sendUiIntent(ob.a_2.k_2)
    }

    /**
     * Exposes the view model's intent entry point outside this class.
     */
    fun sendUiIntent(uiIntent: ob.a_2) {
        viewModel.sendUiIntent(uiIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregister EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }


    override fun onStop() {
        super.onStop()
    }
}
