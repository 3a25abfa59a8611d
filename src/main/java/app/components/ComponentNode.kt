package app.components

import com.google.firebase.components.Component

/**
 * A vertex of the component graph that checkDependencyCycles builds: the components this one
 * depends on and the components that depend on it. Nodes compare by identity.
 */
class ComponentNode(val component: Component<*>) {
    val dependencies = HashSet<ComponentNode>()
    val dependents = HashSet<ComponentNode>()

    // A root has no remaining dependents.
    fun isRoot(): Boolean = dependents.isEmpty()
}
