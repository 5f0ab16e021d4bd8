// Stand-in: starts Spring Authorization Server as an OAuth 2.0 token endpoint on this machine, so
// that the client library's token jobs can be tried. All protocol work is Spring's.
package tokenserver;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class TokenServerApplication {

  public static void main(final String[] args) {
    SpringApplication.run(TokenServerApplication.class, args);
  }
}
