// Stand-in for the framework class com.dexels.navajo.expression.api.Function: an expression
// function that keeps its operands and computes a result from them in evaluate().
package com.dexels.navajo.expression.api;

import com.dexels.navajo.script.api.Access;

import java.util.ArrayList;
import java.util.List;

public abstract class Function {

    private final List<Object> operands = new ArrayList<>();
    private Access access;

    public abstract String remarks();

    public abstract Object evaluate();

    public void reset() {
        operands.clear();
    }

    public Access getAccess() {
        return access;
    }

    public void setAccess(Access access) {
        this.access = access;
    }

    public void insertOperand(Object value) {
        operands.add(value);
    }

    public void insertStringOperand(String value) {
        operands.add(value);
    }

    public void insertFloatOperand(double value) {
        operands.add(value);
    }

    public List<Object> getOperandValues() {
        return operands;
    }

    private Object getOperand(int index) {
        if (index < 0 || index >= operands.size()) {
            throw new TMLExpressionException("Missing operand " + index + " in " + getClass().getSimpleName());
        }
        return operands.get(index);
    }

    public Class<?> getOperandType(int index) {
        Object value = getOperand(index);
        return value == null ? null : value.getClass();
    }

    public String getStringOperand(int index) {
        return (String) typed(index, String.class);
    }

    public Integer getIntegerOperand(int index) {
        return (Integer) typed(index, Integer.class);
    }

    public double getDoubleOperand(int index) {
        Number value = (Number) typed(index, Number.class);
        if (value == null) {
            throw new TMLExpressionException("Operand " + index + " is null in " + getClass().getSimpleName());
        }
        return value.doubleValue();
    }

    public boolean getBooleanOperand(int index) {
        Boolean value = (Boolean) typed(index, Boolean.class);
        if (value == null) {
            throw new TMLExpressionException("Operand " + index + " is null in " + getClass().getSimpleName());
        }
        return value;
    }

    private Object typed(int index, Class<?> type) {
        Object value = getOperand(index);
        if (value != null && !type.isInstance(value)) {
            throw new TMLExpressionException("Operand " + index + " of " + getClass().getSimpleName() + " is not a "
                    + type.getSimpleName() + ": " + value);
        }
        return value;
    }
}
