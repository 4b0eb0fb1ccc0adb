/*
 * Turns one SELECT into a pair: a URL to fetch and the SQL to run on the fetched rows.
 * splitUrlAndQuery parses the text with JSqlParser and follows a FROM subquery recursively. It
 * takes an optional backtick-quoted tail after the table name as a URL suffix, which
 * applyCharacterMapping rewrites. appendWhereParameters then moves equality conditions on
 * configured parameter names out of WHERE into URL query parameters, reading them with
 * parseWhereToMap. The ApiConfig given to the constructor supplies the base URL, parameter names,
 * tail switch and character mapping.
 */
package com.galvifen.jdbc.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.StringProvider;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.query.TableAndWhere;
import com.galvifen.jdbc.query.UrlQueryPair;

public class QueryRewriter {
    private static final Logger logger = LoggerFactory.getLogger(QueryRewriter.class);
    private ApiConfig config;

    public QueryRewriter(ApiConfig config){
        this.config = config;

    }

    /**
     * Anything other than a SELECT gets a pair with both fields null. A set operation gets its
     * text unchanged plus the configured URL. For a plain SELECT the URL is built from the base
     * URL, the mapped tail and the WHERE parameters, and the query is the SELECT reprinted after
     * its FROM and WHERE are rewritten.
     */
    public final  UrlQueryPair splitUrlAndQuery(final String originalQuery) {
        UrlQueryPair queryPair = new UrlQueryPair();
        try {
            CCJSqlParser ccjSqlParser = new CCJSqlParser(new StringProvider(originalQuery));

            Statement statement = ccjSqlParser.Statement();

            if(!(statement instanceof  Select)){
                return queryPair;
            }

            Select selectStatement = (Select) statement;

            // A set operation such as UNION runs as it is, on the rows of the configured URL.
            if(!(selectStatement.getSelectBody() instanceof PlainSelect)){
                queryPair.setQuery(originalQuery);
                queryPair.setUrl(this.config.getUrl());
                return queryPair;
            }

            PlainSelect plainSelect = (PlainSelect) selectStatement.getSelectBody();

            // Printed before any rewriting, and only the subquery branch uses this text; the other
            // path reprints after FROM and WHERE change.
            String query = plainSelect.toString();

            logger.debug("Original Query {}",query);

            FromItem fromItem = plainSelect.getFromItem();

            // A SELECT without FROM names no table, and goes on as one with an empty name.
            String tableName = Objects.toString(fromItem, "");


            if (tableName.startsWith("(")){
                logger.debug("Found sub query");
                // find closing )
                String tmp = tableName.substring(0,tableName.lastIndexOf(")")+1);

                // The replacement works on text, so it needs the FROM item's printed form to
                // appear verbatim in the query's printed form; the subquery's alias after the last
                // ')' stays in the outer query.
                String processedQuery = query.replace(tmp,"{subQuery}");

                logger.debug("Processing SubQuery : {}",tmp);

                // The inner query decides the URL, taking its tail and WHERE parameters, while the
                // outer query's WHERE stays as written and adds nothing to the URL.
                UrlQueryPair urlQueryPair = splitUrlAndQuery(tmp);

                processedQuery = processedQuery.replace("{subQuery}",urlQueryPair.getQuery());

                logger.debug("Process Query : {}",processedQuery);

                urlQueryPair.setQuery(processedQuery);

                return  urlQueryPair;
            }

            String where = "";

            // With the tail switch on, a FROM item printed as users `/active` gives the tail
            // /active and the name users. The tail is the text between the first and last
            // backtick, and the name ends one character before the first backtick. With the switch
            // off, the backticks stay in the name that is normalized.
            if(tableName.contains("`") && this.config.getRequireTail()){
                where = tableName.substring(tableName.indexOf("`")+1,tableName.lastIndexOf("`"));
                tableName = tableName.substring(0,tableName.indexOf("`")-1);
            }else{
                tableName = JsonSqlUtils.normalizeTableName(tableName);
            }

            String normalizedTableName = JsonSqlUtils.normalizeTableName(tableName);

            TableAndWhere tableAndWhere = new TableAndWhere(normalizedTableName, where);

            // Rebuilding the Table from the normalized name keeps the backtick tail out of the SQL
            // that is run; other FROM item kinds keep their parsed form.
            if(fromItem instanceof Table){
                Table table = new Table();

                String tableWithAlias = tableAndWhere.getTableName();

                // The last whitespace token is the alias, with or without AS: "users u", "users AS u".
                String[] splits = tableWithAlias.split("\\s");

                table.setName(splits[0]);

                if(splits.length > 1){
                    table.setAlias(new Alias(splits[splits.length - 1]));
                }
                plainSelect.setFromItem(table);
            }

            StringBuilder builder = new StringBuilder(this.config.getUrl());

            builder.append(applyCharacterMapping(tableAndWhere.getWhere()));

            appendWhereParameters(builder,plainSelect);

            String url = builder.toString();

            // drop trailing query separators
            url = url.replaceAll("[&?]+$","");

            query = plainSelect.toString();

            logger.debug("Generated URL ::  {}",url);
            logger.debug("Generated Query :: {}",query);

            queryPair.setQuery(query);
            queryPair.setUrl(url);

        } catch (ParseException e) {
            logger.error( "An error occurred ",e);
            throw new DriverException(e.getMessage());
        }
        return queryPair;
    }

    /**
     * Makes two passes over the printed WHERE: the first appends each configured parameter's
     * equality to the URL, and the second rebuilds WHERE without those equalities. Example with
     * params [id], base URL base and WHERE id = 5 AND age > 3, if normalizeColumnName keeps id:
     * the URL becomes base?id=5 and WHERE becomes age > 3.
     */
    private void appendWhereParameters(StringBuilder builder, PlainSelect plainSelect) {
        Expression where = plainSelect.getWhere();

        // Without a WHERE, or with no configured parameters, the query keeps its WHERE unchanged
        // and the URL gets no parameters.
        if(Objects.isNull(where)){
            return;
        }

        List<String> params = this.config.getParams();

        if(params.isEmpty()){
            return;
        }

        // conditions on configured parameters become URL query parameters, after any query the URL
        // already carries
        AtomicBoolean hasQuery = new AtomicBoolean(builder.indexOf("?") != -1);
        // parseWhereToMap returns a HashMap, so parameters are appended in its iteration order,
        // not in WHERE order.
        Map<String,String> kv = parseWhereToMap(where.toString());
        kv.forEach((k,v) -> {
            String formatted = k + "=" + v;
            // A k=v segment already in the URL, from the base URL or the tail, is not added again;
            // the check compares whole segments split at ? and &.
            if(params.contains(k) && !List.of(builder.toString().split("[?&]")).contains(formatted)) {
                if (!hasQuery.get()) {
                    builder.append("?");
                    hasQuery.set(true);
                } else {
                    builder.append("&");
                }
                builder.append(formatted);
            }
        });

        String whereText = where.toString();

        // Splitting here ignores case, as in parseWhereToMap.
        String[] conditions = whereText.split("(?i)\\s+(and)\\s+");

        // LinkedHashMap keeps the remaining equalities in their WHERE order.
        Map<String,String> leftOver = new LinkedHashMap<>();
        List<String> orSequence = new ArrayList<>();

        for(String cond : conditions){
            // Conditions that contain OR, or are no plain equality (>=, LIKE, IN, IS NULL...), are
            // kept whole and appended after the equalities.
            String[] columnAndValue = cond.split("(?<![<>!])=", 2);
            if(!cond.contains("OR") && columnAndValue.length == 2){
                String key = columnAndValue[0].strip();
                String value = columnAndValue[1].strip();
                // Equalities on configured parameters were sent to the URL in the first pass, so
                // they are left out of the rebuilt WHERE.
                if(!params.contains(key)){
                    leftOver.put(key,value);
                }
            }else{
                orSequence.add(cond);
            }
        }

        // The rebuilt WHERE lists the kept equalities first, then the whole conditions, so
        // conditions can change order.
        StringBuilder whereLine = new StringBuilder();

        AtomicInteger counter = new AtomicInteger();
        leftOver.forEach((column,value) -> {
            if(counter.get() > 0) {
                whereLine.append(" AND ");
            }
            whereLine.append(column).append("=").append(value);
            counter.getAndIncrement();
        });

        orSequence.forEach(cond -> {
            if(whereLine.length() > 0) {
                whereLine.append(" AND ");
            }
            whereLine.append(cond);
        });

        try {
            String newWhere = whereLine.toString();
            // When every condition went to the URL, the WHERE clause is removed entirely.
            if(newWhere.isEmpty()) {
                plainSelect.setWhere(null);
            }else {
                plainSelect.setWhere(CCJSqlParserUtil.parseCondExpression(newWhere));
            }
        } catch (JSQLParserException e) {
            logger.error("Error occurred while parsing Where condition. Reason : {}",e.getMessage());
        }

    }

    /**
     * Splits on AND in any case, then on '=' with any surrounding spaces. Only conditions that
     * split into exactly two parts are kept, with all spaces removed from key and value and the
     * key passed through normalizeColumnName. A later duplicate key overwrites the earlier value.
     */
    private static Map<String, String> parseWhereToMap(String whereStr) {
        Map<String, String> map = new HashMap<>();
        String[] conditions = whereStr.split("(?i)\\s+AND\\s+");

        for (String condition : conditions) {
            String[] splits = condition.split("\\s*=\\s*");

            if (splits.length == 2) {
                String key = splits[0].trim().replace(" ", "");
                key = JsonSqlUtils.normalizeColumnName(key);
                String value = splits[1].trim().replace(" ", "");
                map.put(key, value);
            }
        }
        return map;
    }


    /**
     * Replaces every occurrence of each mapping key in the tail with its value, one entry at a
     * time in the map's iteration order, so a later entry also sees text written by an earlier
     * one. An empty tail or a null mapping returns the tail unchanged.
     */
    private String applyCharacterMapping(String where) {
        if(where.isEmpty()){
            return where;
        }
        if(Objects.isNull(this.config.getCharacterMapping())){
            return where;
        }

        for(Map.Entry<String,String> entry : this.config.getCharacterMapping().entrySet()){
            String key = entry.getKey();
            String val = entry.getValue();
            if(where.contains(key)){
                where =  where.replace(key,val);
            }
        }

        return where;
    }
}
