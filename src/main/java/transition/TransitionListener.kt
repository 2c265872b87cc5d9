package transition

/** Holds the layer controller that a DispatchTask of any other kind brings to the front. */
class TransitionListener(val controller: Any?)
