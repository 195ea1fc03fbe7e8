/*
 * Compares a colon-separated three-byte node id with the last three bytes of a dashed UUID,
 * ignoring case, after checking both lengths.
 */
package com.dorritro.cashless.functions;

import com.dexels.navajo.expression.api.Function;
import com.dexels.navajo.expression.api.TMLExpressionException;

public class NodeIdUUIDMatch extends Function {

	@Override
	public String remarks() {
		return "Checks whether node id matches last 3 bytes of a UUID: NodeIdUUIDMatch(node id, uuid)";
	}

	public static boolean nodeIdMatchesUUID(String uuid, String nodeId) {
		// Without dashes a UUID has 32 hex digits, so index 26 keeps the last six; for the demo
		// UUID that is 18a85e, which equals 18A85E from 18:A8:5E.
		String normaliseUuid = uuid.replaceAll("-", "").substring(26);
		String normaliseNodeId = nodeId.replaceAll(":", "");
		return normaliseUuid.equalsIgnoreCase(normaliseNodeId);
	}

	@Override
	public Object evaluate() {
		if (getOperandValues().size() != 2) {
			throw new TMLExpressionException("Invalid number of parameters");
		}
		String nodeId = getStringOperand(0);
		String uuid = getStringOperand(1);
		// Eight characters fit the XX:XX:XX form and 36 fit the dashed UUID; any other length
		// throws before the comparison.
		if (nodeId.length() != 8) {
			throw new TMLExpressionException("Invalid node id: " + nodeId);
		}
		if (uuid.length() != 36) {
			throw new TMLExpressionException("Invalid UUID: " + uuid);
		}
		return nodeIdMatchesUUID(uuid, nodeId);
	}

	public static void main(String[] args) {
		String uuid = "25bd3134-89e7-671d-e0ae-c23a0018a85e";
		String nodeId = "18:A8:5E";
		NodeIdUUIDMatch n = new NodeIdUUIDMatch();
		n.reset();
		n.insertStringOperand(nodeId);
		n.insertStringOperand(uuid);
		System.err.println("--> " + n.evaluate());
	}
}
