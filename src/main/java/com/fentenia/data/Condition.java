package com.fentenia.data;

import java.io.Serializable;

/**
 * One search condition on a ticket property: the property, how it is compared and the value compared with.
 * A condition compares with IS until another comparator is set.
 *
 * @param <T> the type of the value
 */
public class Condition<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * How a property is compared with the value.
	 */
	public enum Comparator {
		IS, IS_NOT, GE, GT, LE, LT, CONTAINS, STARTS_WITH, ENDS_WITH, DOES_NOT_CONTAINS
	}

	private Ticket.Property property;
	private Comparator comparator = Comparator.IS;
	private T value;

	public Condition() {
	}

	public Ticket.Property getProperty() {
		return property;
	}

	public void setProperty(Ticket.Property property) {
		this.property = property;
	}

	public Comparator getComparator() {
		return comparator;
	}

	public void setComparator(Comparator comparator) {
		this.comparator = comparator;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	/**
	 * A condition on a text value.
	 */
	public static class StringCondition extends Condition<String> {
		private static final long serialVersionUID = 1L;

		public StringCondition() {
		}
	}

	/**
	 * A condition on a number.
	 */
	public static class NumberCondition extends Condition<Number> {
		private static final long serialVersionUID = 1L;

		public NumberCondition() {
		}
	}
}
