/*
 * Stand-in for the host platform: a query condition (property, operator, value) with its and/or
 * nest. It becomes a SQL condition with its values bound as parameters.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import kd.bos.db.EntityQuery;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String JOIN = "join";

	private String property;
	private final String cp;
	private final Object value;
	/** for a join filter: "entity.field" that the property must be among */
	private String joinEntityField;
	private final List<Nest> nests = new ArrayList<>();

	private static final class Nest implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String op;
		private final QFilter filter;

		private Nest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}
	}

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new Nest("AND", filter));
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Nest("OR", filter));
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** The property must be among the values of "entity.field" on the rows of that entity that match the filter. */
	public static QFilter join(String property, String joinEntityField, QFilter filter) {
		QFilter join = new QFilter(property, JOIN, filter);
		join.joinEntityField = joinEntityField;
		return join;
	}

	/**
	 * A copy with every property passed through the mapper; null when the mapper gives null for any
	 * of them (the report engine maps report columns to a source entity's properties this way).
	 */
	public QFilter mapProperties(UnaryOperator<String> mapper) {
		String mapped = isLiteral(property) ? property : mapper.apply(property);
		if (mapped == null) {
			return null;
		}
		QFilter copy = new QFilter(mapped, cp, value);
		copy.joinEntityField = joinEntityField;
		for (Nest nest : nests) {
			QFilter nested = nest.filter.mapProperties(mapper);
			if (nested == null) {
				return null;
			}
			copy.nests.add(new Nest(nest.op, nested));
		}
		return copy;
	}

	/** A copy whose properties lose the given prefix, for the filter of a join. */
	public QFilter withoutPrefix(String prefix) {
		return mapProperties(p -> p.toLowerCase().startsWith(prefix) ? p.substring(prefix.length()) : p);
	}

	public String toSql(EntityQuery query, List<Object> params) {
		String sql = condition(query, params);
		for (Nest nest : nests) {
			sql = "(" + sql + " " + nest.op + " " + nest.filter.toSql(query, params) + ")";
		}
		return sql;
	}

	private String condition(EntityQuery query, List<Object> params) {
		String left = query.expression(property);
		switch (cp) {
			case JOIN:
				return left + " IN (" + query.subquery(joinEntityField, (QFilter) value, params) + ")";
			case "in":
			case "not in":
				List<Object> values = values(value);
				if (values.isEmpty()) {
					return "in".equals(cp) ? "1 = 0" : "1 = 1";
				}
				params.addAll(values);
				return left + ("in".equals(cp) ? " IN (" : " NOT IN (")
						+ String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
			case "=":
			case "!=":
			case "<>":
			case ">":
			case ">=":
			case "<":
			case "<=":
			case "like":
				params.add(value);
				return left + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase()) + " ?";
			default:
				throw new IllegalArgumentException("unknown compare operator " + cp);
		}
	}

	private static boolean isLiteral(String property) {
		return property.matches("\\d+");
	}

	private static List<Object> values(Object value) {
		List<Object> values = new ArrayList<>();
		if (value instanceof Collection) {
			values.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				values.add(Array.get(value, i));
			}
		} else {
			values.add(value);
		}
		return values;
	}
}
