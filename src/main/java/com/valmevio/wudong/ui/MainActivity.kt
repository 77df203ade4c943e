/*
 * Activity screen that inflates its view binding, sets it as the content view, then collects the
 * view model's state stream and redraws for each emitted state. Each state variant goes to its own
 * handler. Every handler sets the visibility of the same three views, so exactly one of them is
 * shown at a time.
 */
package com.valmevio.wudong.ui

import kotlinx.coroutines.launch
import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.permissionx.guolindev.PermissionX
import com.valmevio.wudong.R
import fe.r0_2
import kb.a_2
import pd.g_2
import td.d_2

class MainActivity : a_2() {
    private lateinit var binding: g_2
    /**
     * Created directly as a property, so each new activity instance gets a fresh view model rather
     * than a shared one.
     */
    private val viewModel = r0_2()

    override fun barColor(): Int = R.color.bg_color

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = g_2.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run after binding is assigned, because every handler dereferences the lateinit
        // binding and would throw if an emission arrived first.
        observeState()
    }

    private fun observeState() {
        coroutineScope.launch {
            // Each emission replaces the whole view layout rather than patching it, so a view left
            // visible by an earlier state is hidden again.
            viewModel.state.collect { state ->
                when (state) {
                    is d_2.c_2 -> showLoading()
                    is d_2.a_2 -> showContent(state)
                    is d_2.b_2 -> showError(state)
                }
            }
        }
    }

    private fun requestPermission(){
        PermissionX.init(this)
            .permissions(Manifest.permission.RECORD_AUDIO)
            .request{
                    allGranted, _, deniedList ->
                if (allGranted) {
                    Toast.makeText(this, "All permissions are granted", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "These permissions are denied: $deniedList", Toast.LENGTH_LONG).show()
                }
            }
    }

    private fun showContent(state: d_2.a_2) {
        binding.c.visibility = View.GONE
        binding.b.visibility = View.VISIBLE
        binding.e.visibility = View.GONE

        binding.d.text = state.counter.toString()
        // The label follows state.isEven, not a check on counter here: true shows Even, false
        // shows Odd.
        binding.f.text = if (state.isEven) "Even" else "Odd"
        binding.g.text = "Last operation: ${state.lastOperation}"
    }

    private fun showLoading() {
        binding.c.visibility = View.VISIBLE
        binding.b.visibility = View.GONE
        binding.e.visibility = View.GONE
    }

    private fun showError(state: d_2.b_2) {
        binding.c.visibility = View.GONE
        binding.b.visibility = View.GONE
        binding.e.visibility = View.VISIBLE
    }
}
