/*
 * Contract for request objects: queryString returns the body to send.
 */
package ca.welvirix.app.services.queries;

public interface IQuery {
    public String queryString();
}
