package com.jetbrains.qodana.codegraph.external.npm.ingest

import org.treesitter.TSNode

/**
 * Decode a tree-sitter node's byte range as UTF-8 source text, clamping the range to the source bounds.
 */
fun nodeText(node: TSNode, source: ByteArray): String {
    // A startByte of 120 on a 100-byte source clamps to 100, giving empty text.
    val start = node.startByte.coerceIn(0, source.size)
    // Using start as the lower bound keeps the length non-negative when endByte precedes
    // startByte.
    val end = node.endByte.coerceIn(start, source.size)
    return String(source, start, end - start)
}

/** Receiver form of [nodeText], for callers that read the text off the node. */
fun TSNode.nodeText(source: ByteArray): String = nodeText(this, source)

/** Resolve a tree-sitter named field, returning `null` when the field is absent on this node. */
fun TSNode.fieldOrNull(name: String): TSNode? = getChildByFieldName(name).takeUnless { it.isNull }

/** Snapshot every named child of this node into a kotlin `List<TSNode>`. */
fun TSNode.namedChildList(): List<TSNode> = (0 until namedChildCount).map { getNamedChild(it) }

/** Snapshot every child (named and unnamed) of this node into a kotlin `List<TSNode>`. */
fun TSNode.childList(): List<TSNode> = (0 until childCount).map { getChild(it) }

/** Return the first child of this node whose `type` matches, or `null` when no such child exists. */
fun TSNode.firstChildOfType(type: String): TSNode? = childList().firstOrNull { it.type == type }

/** Return whether any direct child has the given tree-sitter `type` string. */
fun TSNode.hasChildOfType(type: String): Boolean = childList().any { it.type == type }

/** Construct the FQN for a TypeScript declaration published by npm context [contextId] under simple name [simpleName]. */
fun namedTypeFqn(contextId: String, simpleName: String): String = "npm:$contextId:$simpleName"
