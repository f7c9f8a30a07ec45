import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** Runs the JUnit class that ships in src/main/java/test.java (surefire enables assertions). */
@RunWith(Suite.class)
@Suite.SuiteClasses(test.class)
public class MainSourceJUnitTest {
}
