// Stand-in for the SIP engine's ChatMessage: keeps its text and content type, no network; see README.
package org.linphone.core;

public class ChatMessage {
    private final StringBuilder text = new StringBuilder();
    private String contentType = "text/plain";

    ChatMessage() {
    }

    public void addTextContent(String text) {
        this.text.append(text);
    }

    public String getTextContent() {
        return text.toString();
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
