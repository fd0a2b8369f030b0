// Stand-in for the Facebook SDK's GraphResponse: the answer to a graph request, which the app only
// passes along.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
