package com.norvovia.ui.fragment

import androidx.fragment.app.Fragment
import com.just.agentweb.AgentWeb

/**
 * The page a review build hosts in Review1Fragment, found there by class name; back navigation
 * goes through its AgentWeb. This build names no such page (the class name is empty), so none is
 * created and it holds no web view.
 */
class ReviewFragment : Fragment() {

    private var agentWeb: AgentWeb? = null

    fun getAgentWeb(): AgentWeb? = agentWeb
}
