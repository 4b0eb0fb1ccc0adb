/*
 * Runs one SQL query against a REST source. It works out the request URL and the SQL to run,
 * fetches the response over HTTP, parses it into JSON and reloads the local table with those rows.
 * The config, the rewriter and the database client are made once in the constructor and shared by
 * every execute call, while the HTTP executor and parser are made anew per call. The returned SQL
 * is the part left to run against the table that execute just filled.
 */
package com.galvifen.jdbc.execution;

import com.fasterxml.jackson.databind.JsonNode;
import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.DatabaseClient;
import com.galvifen.jdbc.HttpExecutor;
import com.galvifen.jdbc.ResponseParser;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.query.UrlQueryPair;
import com.galvifen.jdbc.util.QueryRewriter;

import java.io.IOException;

import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryExecutor {

	private static final Logger logger = LoggerFactory.getLogger(QueryExecutor.class);

	private DatabaseClient dataWriter;
	private ApiConfig config;
	private QueryRewriter queryRewriter;

	public QueryExecutor(ApiConfig config) {
		this.config = config;
		queryRewriter = new QueryRewriter(config);
		dataWriter = new DatabaseClient(config, false);
	}

	public final String execute(String query, String tableName) {
		UrlQueryPair urlQueryPair = new UrlQueryPair();
		// With no params and no tail required there is nothing to split: the configured URL is
		// fetched unchanged and the whole query is returned.
		if (!config.paramsExists && !config.requireTail) {
			logger.debug("Skipping parsing..");
			logger.debug("Executing Query {}", query);
			urlQueryPair.query = query;
			urlQueryPair.url = config.url;
		} else {
			urlQueryPair = queryRewriter.splitUrlAndQuery(query);
		}
		try {
			HttpExecutor answerFetcher = new HttpExecutor(config);
			// An IOException from fetching or parsing becomes a DriverException, and then the
			// table is left as it was, since it is cleared only after a successful parse.
			Response res = answerFetcher.execute(urlQueryPair.url);
			ResponseParser parser = new ResponseParser(config);
			JsonNode data = parser.parse(res);
			logger.debug("Inserting Data");
			// The table is emptied, so the query runs on the rows of this request alone, and the
			// fetched rows are written into tableName before the query part is returned.
			dataWriter.clearTable();
			dataWriter.insertData(tableName, data);
		} catch (IOException e) {
			throw new DriverException(e.getMessage());
		}
		return urlQueryPair.query;
	}
}
