/*
 * onRefresh forwards to onUIRefresh, whose default does nothing, so overriding either one is
 * enough.
 */
package refresh

/**
 * 可由外部要求刷新的页面（如底部菜单重复点击、超过刷新间隔），[tag] 标明刷新来源。
 */
interface Refreshable {
    fun onRefresh(tag: Any) = onUIRefresh(tag)

    fun onUIRefresh(tag: Any) {}
}
