/*
 * Carries the URL to fetch and the SQL to run on the fetched rows.
 */
package com.galvifen.jdbc.query;

import lombok.Data;

@Data
public final class UrlQueryPair {
    public String query;
    public String url;
}
