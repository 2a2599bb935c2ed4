/*
 * Builds an SQL string by appending fragments in call order. Every method returns the same builder
 * for chaining, nothing checks clause order, and arguments are inserted as given with no quoting.
 * For example, select("a").from("t").where("x=1").limit(10) gives "SELECT a FROM t WHERE x=1 LIMIT
 * 10".
 */
package com.fenvelin.libs.db;

public class SQLBuilder {

    private final StringBuilder stringBuilder;

    public SQLBuilder() {
        stringBuilder = new StringBuilder();
    }

    public SQLBuilder(final int initialCapacity) {
        stringBuilder = new StringBuilder(initialCapacity);
    }

    /**
     * There is no leading space here, unlike the clause methods, so select or delete should start
     * a statement.
     */
    public SQLBuilder select(final String columns) {
        stringBuilder.append("SELECT ").append(columns);
        return this;
    }

    public SQLBuilder delete(final String table) {
        stringBuilder.append("DELETE FROM ").append(table);
        return this;
    }
    
    public SQLBuilder from(final String table){
        stringBuilder.append(" FROM ").append(table);
        return this;
    }

    /**
     * The condition is wrapped in parentheses: innerJoin("u", "t.id=u.id") appends " INNER JOIN u
     * ON(t.id=u.id)".
     */
    public SQLBuilder innerJoin(final String table, final String condition) {
        stringBuilder.append(" INNER JOIN ").append(table)
                .append(" ON(").append(condition).append(")");
        return this;
    }
    
    public SQLBuilder outerJoinLeft(final String table, final String condition) {
        // Leading space, like innerJoin.
        stringBuilder.append(" LEFT OUTER JOIN ").append(table)
                .append(" ON(").append(condition).append(")");
        return this;
    }
    
    public SQLBuilder outerJoinRight(final String table, final String condition) {
        // Leading space, like innerJoin.
        stringBuilder.append(" RIGHT OUTER JOIN ").append(table)
                .append(" ON(").append(condition).append(")");
        return this;
    }

    public SQLBuilder where(final String condition){
        stringBuilder.append(" WHERE ").append(condition);
        return this;
    }

    public SQLBuilder orderBy(final String columns) {
        stringBuilder.append(" ORDER BY ").append(columns);
        return this;
    }
    
    public SQLBuilder groupBy(final String columns) {
        stringBuilder.append(" GROUP BY ").append(columns);
        return this;
    }

    public SQLBuilder limit(int count) {
        stringBuilder.append(" LIMIT ").append(count);
        return this;
    }
    
    /**
     * This is SQLite's offset-first comma form: limit(20, 10) skips 20 rows and returns up to 10.
     */
    public SQLBuilder limit(int offset, int count) {
        stringBuilder.append(" LIMIT ").append(offset).append(", ").append(count);
        return this;
    }

    /**
     * Adds no space, so the caller supplies any separator.
     */
    public SQLBuilder append(String sqlPart){
        stringBuilder.append(sqlPart);
        return this;
    }
    
    public SQLBuilder reset(){
    	// Keeps the buffer's capacity, so one builder can be reused for another statement.
    	stringBuilder.setLength(0);
    	return this;
    }
    
    public String toSQL() {
        return stringBuilder.toString();
    }
}
