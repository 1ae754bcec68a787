package mirevel.exception;

public class Errors {
}
