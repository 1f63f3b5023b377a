/*
 * Stand-in for the host platform: turns an entity query (select list, filters, order) into SQL over
 * the entity's table. A property path that goes past a reference column is resolved by a left join
 * along the foreign key that schema.sql declares on that column.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public final class EntityQuery {

	private static final Pattern ITEM = Pattern.compile("(?is)^(.*?)(?:\\s+as)?\\s+([a-z_]\\w*)$");
	private static final Pattern PATH = Pattern.compile("(?i)[a-z_][\\w.]*");

	private final String entity;
	private final String alias;
	/** "alias.column" of a reference -> alias of the joined table */
	private final Map<String, String> joinAliases = new LinkedHashMap<>();
	private final StringBuilder joins = new StringBuilder();

	public EntityQuery(String entity) {
		this(entity, "t0");
	}

	private EntityQuery(String entity, String alias) {
		this.entity = entity.toLowerCase();
		this.alias = alias;
		if (!DB.exists(this.entity)) {
			throw new IllegalArgumentException("no table for entity " + entity);
		}
	}

	/** The SQL column of a property path, adding the joins it needs. */
	public String column(String path) {
		return resolve(alias, entity, path.trim().toLowerCase());
	}

	private String resolve(String tableAlias, String table, String path) {
		if (DB.columns(table).containsKey(path)) {
			return tableAlias + "." + DB.quote(path);
		}
		for (int i = path.lastIndexOf('.'); i > 0; i = path.lastIndexOf('.', i - 1)) {
			String head = path.substring(0, i);
			String refTable = DB.reference(table, head);
			if (refTable != null && DB.columns(table).containsKey(head)) {
				String key = tableAlias + "." + head;
				String refAlias = joinAliases.get(key);
				if (refAlias == null) {
					refAlias = alias + "_" + (joinAliases.size() + 1);
					joinAliases.put(key, refAlias);
					joins.append(" LEFT JOIN ").append(refTable).append(' ').append(refAlias).append(" ON ")
							.append(refAlias).append(".\"id\" = ").append(tableAlias).append('.').append(DB.quote(head));
				}
				return resolve(refAlias, refTable, path.substring(i + 1));
			}
		}
		throw new IllegalArgumentException("entity " + table + " has no property " + path);
	}

	/** A select entry as the code writes it: a path or a constant, with an optional alias. */
	public String selectItem(String item, List<String> names) {
		String expr = item.trim();
		String name = expr;
		Matcher m = ITEM.matcher(expr);
		if (m.matches()) {
			expr = m.group(1).trim();
			name = m.group(2);
		}
		names.add(name.toLowerCase());
		return expression(expr) + " AS " + DB.quote(name);
	}

	/** Whether a column map entry or select expression is a property path rather than a constant. */
	public static boolean isPath(String expr) {
		return PATH.matcher(expr.trim()).matches() && !"null".equalsIgnoreCase(expr.trim());
	}

	/** A path becomes its column; any other expression (a number, null, a quoted text) goes as given. */
	public String expression(String expr) {
		return isPath(expr) ? column(expr) : expr;
	}

	public String select(String selectFields, List<String> names) {
		List<String> items = new ArrayList<>();
		for (String item : selectFields.split(",")) {
			if (!item.isBlank()) {
				items.add(selectItem(item, names));
			}
		}
		return String.join(", ", items);
	}

	/** The filters, and-ed, with their values bound as parameters. */
	public String where(QFilter[] filters, List<Object> params) {
		if (filters == null || filters.length == 0) {
			return "";
		}
		List<String> parts = new ArrayList<>();
		for (QFilter filter : filters) {
			if (filter != null) {
				parts.add(filter.toSql(this, params));
			}
		}
		return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
	}

	public String orderBy(String orderBy) {
		if (orderBy == null || orderBy.isBlank()) {
			return "";
		}
		List<String> items = new ArrayList<>();
		for (String item : orderBy.split(",")) {
			String[] words = item.trim().split("\\s+");
			items.add(column(words[0]) + (words.length > 1 ? " " + words[1] : ""));
		}
		return " ORDER BY " + String.join(", ", items);
	}

	/** The entity table with the joins the resolved paths added; call after the other parts. */
	public String from() {
		return entity + " " + alias + joins;
	}

	/** For a filter joined to another entity: "column IN (SELECT field FROM entity WHERE ...)". */
	public String subquery(String entityField, QFilter filter, List<Object> params) {
		int dot = entityField.indexOf('.');
		EntityQuery sub = new EntityQuery(entityField.substring(0, dot), alias + "s" + joinAliases.size());
		String field = sub.column(entityField.substring(dot + 1));
		String where = sub.where(new QFilter[] { filter.withoutPrefix(sub.entity + ".") }, params);
		return "SELECT " + field + " FROM " + sub.from() + where;
	}

	public String sql(String selectFields, QFilter[] filters, String orderBy, List<String> names, List<Object> params) {
		String select = select(selectFields, names);
		String where = where(filters, params);
		String order = orderBy(orderBy);
		return "SELECT " + select + " FROM " + from() + where + order;
	}
}
