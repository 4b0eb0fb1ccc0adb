/*
 * Pairs a table name with the backtick tail that QueryRewriter cuts from a FROM item.
 */
package com.galvifen.jdbc.query;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public final class TableAndWhere {
    public String tableName;
    public String where;
}
