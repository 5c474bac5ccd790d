/*
 * Immutable pair of a message body and the text it quotes, built by ItemRepository.findById.
 */
package app.data.model;

/** A message shown on its own: the text it answers (the quote, may be null) and its body. */
public class Article {

    private final String quote;
    private final String body;

    public Article(String quote, String body) {
        this.quote = quote;
        this.body = body;
    }

    public String getQuote() {
        return quote;
    }

    public String getBody() {
        return body;
    }
}
