package app.backstack

/**
 * The stack a Transaction belongs to.
 */
interface StackingListener
