package com.norvovia.ui.fragment

import androidx.fragment.app.Fragment

/**
 * The settings page's test menu. Its entry is hidden in every build (visibleOrGone(false)), and
 * nothing tells what the page holds, so it is an empty page.
 */
class TestFragment : Fragment()
