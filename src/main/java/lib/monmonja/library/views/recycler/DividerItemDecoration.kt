package lib.monmonja.library.views.recycler

/**
 * The support library's divider between rows, taking (context, orientation).
 */
typealias DividerItemDecoration = android.support.v7.widget.DividerItemDecoration
