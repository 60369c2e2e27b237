package com.norvovia.viewmodel

import kotlin.comparisons.compareValues

class PrimaryKeyComparator<T> : Comparator<T> {

    override fun compare(leftItem: T?, rightItem: T?) = compareValues(
        (leftItem as MinePageMapper.MenuEntry).orderIndex,
        (rightItem as MinePageMapper.MenuEntry).orderIndex
    )

}

class SecondaryKeyComparator<T>(private val previous: Comparator<T>) : Comparator<T> {

    override fun compare(leftItem: T?, rightItem: T?) = previous.compare(leftItem, rightItem).takeIf { it != 0 }
        ?: compareValues(
            (leftItem as MinePageMapper.MenuEntry).priorityLevel,
            (rightItem as MinePageMapper.MenuEntry).priorityLevel
        )
}

class TertiaryKeyComparator<T>(private val previous: Comparator<T>) : Comparator<T> {

    override fun compare(leftItem: T?, rightItem: T?) = previous.compare(leftItem, rightItem).takeIf { it != 0 }
        ?: compareValues(
            (leftItem as MinePageMapper.MenuEntry).sourcePosition,
            (rightItem as MinePageMapper.MenuEntry).sourcePosition
        )
}
