package com.norvovia.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One play source of a topic, carried along in AppPlayerTopicInfoBean; none of its fields is read.
 */
@Parcelize
class PlayerSources : Parcelable
