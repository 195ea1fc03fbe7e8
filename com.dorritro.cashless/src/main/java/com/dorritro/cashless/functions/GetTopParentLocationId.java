/*
 * Follows the ParentLocationId links of Location records through MongoFetchProperty until a
 * location has none, then returns that top id, or null when the given location is itself at the
 * top.
 */
package com.dorritro.cashless.functions;

import com.dexels.navajo.expression.api.Function;
import com.dexels.navajo.expression.api.TMLExpressionException;
import com.dexels.navajo.mongo.functions.MongoFetchProperty;
import com.dexels.navajo.script.api.Access;

import java.util.Objects;

public class GetTopParentLocationId extends Function {

	@Override
	public String remarks() {
		return "Gets the top level location id to which a given location id belongs";
	}

	private String fetchLocationParentId(Access access, String id) {
		MongoFetchProperty mongoFetchProperty = new MongoFetchProperty();
		mongoFetchProperty.reset();
		mongoFetchProperty.setAccess(access);
		mongoFetchProperty.insertStringOperand("core");
		mongoFetchProperty.insertStringOperand("Location");
		// escape the id so it cannot break out of the quoted query value
		String quotedId = id == null ? null : id.replace("\\", "\\\\").replace("\"", "\\\"");
		mongoFetchProperty.insertStringOperand("{Id: \"" + quotedId + "\"}");
		mongoFetchProperty.insertStringOperand("ParentLocationId");
		Object result = mongoFetchProperty.evaluate();
		if (result != null) {
			// Each level costs one query and one stack frame; the parent links must end, because
			// the recursion stops only on a null result.
			return fetchLocationParentId(access, (String) result);
		}
		return id;
	}

	@Override
	public Object evaluate() {
		if (getOperandValues().size() != 1) {
			throw new TMLExpressionException("Invalid number of operands");
		}
		String input = getStringOperand(0);
		String parent = fetchLocationParentId(getAccess(), input);
		if (Objects.equals(input, parent)) {
			return null;
		}
		return parent;
	}
}
